/*
 * Checks flag enforcement for ordinary player actions: break, place, block use, damage, drop,
 * pickup, craft, chat, region entry and greet or farewell messages. It also covers parent, child
 * and priority resolution and the owner and member bypass rules. Most tests use a home region
 * where admin alice stands outside, bob is an owner inside and carol is a stranger inside. The
 * expect helper parses an action line, runs it, and asserts the exact deny messages sent to the
 * actor followed by a final outcome line.
 */
package com.github.qualarex.plugin;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ProtectionTest {

    /**
     * This is the text between the recipient's name and a deny message; expect rebuilds full lines
     * as "[" + actor + DENY + message.
     */
    private static final String DENY = "] [RegionManager] » ";
    /**
     * This is the default world's global region name, derived the same way the plugin names it.
     */
    private static final String GLOBAL = "global_" + UUID.nameUUIDFromBytes(
            "world:default".getBytes(StandardCharsets.UTF_8)).toString().substring(0, 8);

    @TempDir
    Path data;

    /** Region home (0 64 0 to 10 70 10) with FLAGS set; admin alice outside, owner bob and carol inside. */
    private TestServer home(String... flags) {
        TestServer server = TestServer.withPlayers(data, "alice");
        server.run("perm alice region.admin");
        server.createHome("alice", "home");
        // Alice is moved to 50 64 50, outside home, so her own attacks and chat are judged outside
        // the region.
        server.run("move alice 50 64 50", "join bob 5 65 5", "join carol 5 65 5");
        alice(server, "member home bob add owner", "Added ");
        // Flags are applied in the order given, after bob is made an owner.
        for (String flag : flags) {
            flag(server, "home " + flag);
        }
        return server;
    }

    /** Runs COMMAND as alice and checks that the plugin answered REPLY. */
    private static void alice(TestServer server, String command, String reply) {
        String output = server.text("alice /region " + command);
        assertTrue(output.contains(reply), output);
    }

    /** SETTING is "region key value". */
    private static void flag(TestServer server, String setting) {
        // "' set to '" appears in the success reply for any key, so it is checked without
        // repeating the key.
        alice(server, "flag " + setting, "' set to '");
    }

    /** Runs LINE ("VERB ACTOR ...") and asserts it printed only each deny MESSAGE to ACTOR, then its OUTCOME. */
    private static void expect(TestServer server, String line, String outcome, String... message) {
        // The first word is the verb and the second is the actor. For "break carol 5 65 5", the
        // last line must start "[carol break] " and end ": cancelled". Every earlier line must be
        // "[carol] [RegionManager] » " plus one message, so passing no messages means exactly one
        // output line.
        String[] words = line.split(" ");
        List<String> output = server.run(line);
        // getLast requires at least one output line; a run that prints nothing fails here.
        String action = output.getLast();
        assertTrue(action.startsWith("[" + words[1] + " " + words[0] + "] ") && action.endsWith(": " + outcome),
                output.toString());
        assertEquals(Stream.of(message).map(m -> "[" + words[1] + DENY + m).toList(),
                output.subList(0, output.size() - 1), line);
    }

    @Test
    void breakIsCancelledInsideADenyingRegionAlsoAtABlockCheckedBeforeTheFlagWasSet() {
        try (TestServer server = home()) {
            // The block is checked while still allowed, then the flag is set. The later cancel
            // shows that the earlier result is not reused.
            expect(server, "break carol 5 65 5", "allowed");
            flag(server, "home action.break false");
            expect(server, "break carol 5 65 5", "cancelled", "You cannot break blocks in this area.");
            expect(server, "break carol 50 65 50", "allowed");
            expect(server, "break bob 5 65 5", "allowed");
            // The bypass permission is the flag name after a fixed prefix, and it lifts the deny
            // for carol alone.
            server.run("perm carol qualarex.regionmanager.flags.bypass.action.break");
            expect(server, "break carol 5 65 5", "allowed");
        }
    }

    @Test
    void placeIsCancelledWhereActionBuildDeniesAtTheBlock() {
        try (TestServer server = home("action.build false")) {
            expect(server, "place carol 5 65 5", "cancelled", "You cannot place blocks in this area.");
            expect(server, "place carol 50 65 50", "allowed");
            expect(server, "place bob 5 65 5", "allowed");
            server.run("perm carol qualarex.regionmanager.flags.bypass.action.build");
            expect(server, "place carol 5 65 5", "allowed");
        }
    }

    @Test
    void blockUseIsCancelledByThePerBlockChildOfInteractOrByInteract() {
        // Each row gives the child flag under interact, the block type passed to use, and the noun
        // expected in the deny message.
        String[][] cases = {{"chest", "Furniture_Chest_Small", "chest containers"},
            {"bench", "Bench_Workbench", "furniture containers"}, {"door", "Door_Wood", "doors"},
            {"chair", "Furniture_Chair", "chairs and stools"}, {"portal", "Portal_Gate", "portals and teleporters"},
            {"container", "Container_Barrel", "containers"}};
        try (TestServer server = home()) {
            for (String[] c : cases) {
                // Flags build up over the loop, yet each block is denied with its own child's
                // message, so each block type matches only its own child.
                flag(server, "home interact." + c[0] + " false");
                expect(server, "use carol 5 65 5 " + c[1], "cancelled", "You cannot access " + c[2] + " in this area.");
            }
            // With no block type given, no child applies, and the use stays allowed until interact
            // itself is false.
            expect(server, "use carol 5 65 5", "allowed");
            flag(server, "home interact false");
            expect(server, "use carol 5 65 5", "cancelled", "You cannot interact in this area.");
            expect(server, "use carol 50 65 50", "allowed");
        }
    }

    @Test
    void damageIsCancelledByPvpPveAndMobDamageAtTheTargetsPosition() {
        try (TestServer server = home("player.pvp false", "player.pve false", "mob.damage false")) {
            server.run("spawn cow 5 65 5", "spawn goat 50 64 50");
            // The line is "attack ATTACKER TARGET", and the flag is read at the target. Alice,
            // outside, hitting carol inside is cancelled by pvp, while carol hitting alice outside
            // is allowed.
            expect(server, "attack alice carol", "cancelled", "You cannot fight other players in this area.");
            expect(server, "attack carol alice", "allowed");
            expect(server, "attack carol cow", "cancelled", "You cannot attack entities in this area.");
            expect(server, "attack carol goat", "allowed");
            // A cow attacking carol is cancelled by mob.damage with no deny message, since the
            // attacker is not a player.
            expect(server, "attack cow carol", "cancelled");
            expect(server, "attack cow alice", "allowed");
            // At -0.5 carol is just outside the box, so pvp no longer protects her.
            server.run("move carol -0.5 65 -0.5");
            expect(server, "attack alice carol", "allowed");
        }
    }

    /**
     * VERB as carol inside home, where FLAG is false, is cancelled with MESSAGE; as owner bob,
     * outside the region and with the bypass permission it is allowed.
     */
    private void playerActionFollowsFlagAtThePlayer(String verb, String flag, String message) {
        // These verbs take no coordinates, so the flag is read at the player. The -0.5 position is
        // just outside the region, and the last step moves carol back inside but with the bypass
        // permission.
        try (TestServer server = home(flag + " false")) {
            expect(server, verb + " carol", "cancelled", message);
            expect(server, verb + " bob", "allowed");
            server.run("move carol 50 64 50");
            expect(server, verb + " carol", "allowed");
            server.run("move carol -0.5 65 -0.5");
            expect(server, verb + " carol", "allowed");
            server.run("move carol 5 65 5", "perm carol qualarex.regionmanager.flags.bypass." + flag);
            expect(server, verb + " carol", "allowed");
        }
    }

    @Test
    void dropIsCancelledWhereItemDropDeniesAtThePlayer() {
        playerActionFollowsFlagAtThePlayer("drop", "item.drop", "You cannot drop items in this area.");
    }

    @Test
    void pickupIsCancelledWhereItemPickupDenies() {
        playerActionFollowsFlagAtThePlayer("pickup", "item.pickup", "You cannot pick up items in this area.");
    }

    @Test
    void craftIsCancelledWherePlayerCraftDeniesAtThePlayer() {
        playerActionFollowsFlagAtThePlayer("craft", "player.craft", "You cannot craft items in this area.");
    }

    @Test
    void chatIsCancelledAndUnseenWherePlayerChatDeniesElseDelivered() {
        try (TestServer server = home("player.chat false")) {
            // expect requires the deny and outcome lines only, which also proves that no other
            // player received the message.
            expect(server, "chat carol hello there", "cancelled", "You cannot send chat messages in this area.");
            server.run("move carol 50 64 50");
            List<String> outside = server.run("chat carol hello there");
            // Outside the region the message reaches every player, each line prefixed by its
            // recipient.
            assertTrue(outside.containsAll(List.of("[alice] <carol> hello there", "[bob] <carol> hello there",
                    "[carol chat] hello there: allowed")), outside.toString());
            server.run("move carol -0.5 65 -0.5");
            // At -0.5 carol is just outside, so the chat is allowed even at the region's edge.
            assertTrue(server.text("chat carol edge").contains("[carol chat] edge: allowed"));
            server.run("move carol 5 65 5", "perm carol qualarex.regionmanager.flags.bypass.player.chat");
            List<String> bypass = server.run("chat carol hi");
            assertTrue(bypass.containsAll(List.of("[alice] <carol> hi", "[carol chat] hi: allowed")), bypass.toString());
        }
    }

    @Test
    void transitionsSendGreetAndFarewellMessagesAndDisconnectForgetsThePlayer() {
        // The values are quoted because they contain spaces. They carry & colour codes and a
        // {region} placeholder, which must be replaced by the region name.
        try (TestServer server = home("message.greet.chat \"&aWelcome to &6{region}\"",
                "message.greet.title \"&eHello {region}\"", "message.greet.subtitle \"&7Sub {region}\"",
                "message.farewell.notification \"&cBye &l{region}\"")) {
            server.run("move carol 50 64 50");
            // Entering and leaving are noticed only on a tick, so each move is followed by "tick".
            String enter = server.text("move carol 5 65 5", "tick");
            assertTrue(enter.contains("[carol] [Region] » Welcome to home"), enter);
            assertTrue(enter.contains("[carol title] Hello home | Sub home"), enter);
            String exit = server.text("move carol 50 64 50", "tick");
            assertTrue(exit.contains("[carol notification] Region Left | Bye home (icon Weapon_Sword_Mithril)"), exit);
            // No "&" may reach players, so every colour code is stripped before sending.
            assertFalse((enter + exit).contains("&"), enter + exit);

            // After leaving and rejoining inside, the next tick greets carol again, so
            // disconnecting cleared her last known region.
            server.run("move carol 5 65 5", "tick", "leave carol", "join carol 5 65 5");
            assertTrue(server.text("tick").contains("[carol] [Region] » Welcome to home"));
        }
    }

    @Test
    void entryDeniedSendsStrangersBackToTheLastSafePositionOrSpawnAfterDisconnect() {
        try (TestServer server = TestServer.withPlayers(data, "alice")) {
            server.run("perm alice region.admin");
            server.create("alice", "gate", "20 64 20", "30 70 30");
            // The tick after the joins records 40 64 40 as each player's last safe position
            // outside the gate at 20 to 30.
            server.run("move alice 50 64 50", "join bob 40 64 40", "join carol 40 64 40", "join dave 40 64 40", "tick");
            flag(server, "gate player.entry false");
            alice(server, "member gate bob add owner", "Added ");
            alice(server, "member gate carol add member", "Added ");
            // The owner and a plain member may enter, so each move prints only the server's
            // confirmation.
            assertEquals(List.of("[server] bob moved to 25.0 65.0 25.0"), server.run("move bob 25 65 25"));
            assertEquals(List.of("[server] carol moved to 25.0 65.0 25.0"), server.run("move carol 25 65 25"));
            // Dave is a stranger, so the next tick denies his entry and teleports him back to the
            // recorded 40 64 40.
            List<String> denied = server.run("move dave 25 65 25", "tick");
            assertTrue(denied.containsAll(List.of("[dave] You are not allowed to enter this area.",
                    "[dave teleport] 40.0 64.0 40.0")), denied.toString());

            // Dave rejoins inside the gate with no safe position recorded since the disconnect, so
            // he is sent to world spawn at 0 64 0 instead.
            server.run("leave dave", "join dave 25 65 25");
            List<String> rejoined = server.run("tick");
            assertTrue(rejoined.containsAll(List.of("[dave teleport] 0.0 64.0 0.0",
                    "[dave] You have been teleported to world spawn.")), rejoined.toString());
        }
    }

    @Test
    void parentFlagSetFalseDeniesItsChildren() {
        // Setting the parent "action" false denies its child action.break even though the child
        // itself was never set.
        try (TestServer server = home("action false")) {
            expect(server, "break carol 5 65 5", "cancelled", "You cannot break blocks in this area.");
        }
    }

    @Test
    void higherPriorityRegionsValueWinsAlsoAfterRaisingTheGlobalRegionAtAPointCheckedBefore() {
        // Home at priority 1 denies "rg" and the global region denies "regions". At first home's
        // value wins, so /rg is blocked and /regions runs and reports home's list.
        try (TestServer server = home("player.command.deny rg")) {
            flag(server, GLOBAL + " player.command.deny regions");
            List<String> denied = List.of("[bob" + DENY + "You cannot use commands in this region.");
            assertEquals(denied, server.run("bob /rg here"));
            assertTrue(server.text("bob /regions here").contains("• player.command.deny: rg"));

            // Raising the global region to 10 makes its value win at the same point. /rg then runs
            // and shows "regions", and /regions is denied, so one region's value is used rather
            // than a merge of both.
            alice(server, "priority " + GLOBAL + " 10", "Priority for '");
            assertTrue(server.text("bob /rg here").contains("• player.command.deny: regions"));
            assertEquals(denied, server.run("bob /regions here"));
        }
    }

    @Test
    void ownersBypassEveryFlagMembersOnlyWithMembersBypassAll() {
        // With the parents player, interact, mob and action all false, owner bob still chats, uses
        // a door, hits carol and is hit by the cow.
        try (TestServer server = home("player false", "interact false", "mob false", "action false")) {
            server.run("spawn cow 5 65 5");
            alice(server, "member home carol add member", "Added ");
            assertTrue(server.text("chat bob hi").contains("[bob chat] hi: allowed"));
            expect(server, "use bob 5 65 5 Door_Wood", "allowed");
            expect(server, "attack bob carol", "allowed");
            expect(server, "attack cow bob", "allowed");

            // Carol, as a plain member, is still denied until members-bypass-all is set on home.
            expect(server, "break carol 5 65 5", "cancelled", "You cannot break blocks in this area.");
            flag(server, "home members-bypass-all true");
            expect(server, "break carol 5 65 5", "allowed");

            server.create("alice", "shop", "20 64 20", "30 70 30");
            flag(server, "shop action.break false");
            // Ownership is per region: bob owns only home, so shop's flag denies him.
            expect(server, "break bob 25 65 25", "cancelled", "You cannot break blocks in this area.");
        }
    }
}
