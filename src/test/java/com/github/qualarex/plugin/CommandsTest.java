/*
 * Drives /region commands through a scripted test server and checks the chat text they send back.
 * A script line such as "alice /region pos1" is typed by that player, and a bare "/region ..."
 * line by the console. Lines like move, join, perm and break set up players, permissions and block
 * actions, and output lines carry a "[who] " tag. check and reply assert that given texts appear,
 * and adminWithHome builds the common start of an admin with a "home" region.
 */
package com.github.qualarex.plugin;

import com.github.qualarex.plugin.api.RegionAPIFactory;
import com.github.qualarex.plugin.flag.RegionFlag;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CommandsTest {

    /**
     * Prefix of the plugin's own messages; replies from elsewhere, such as argument errors, lack
     * it.
     */
    private static final String RM = "[RegionManager] ";
    /**
     * The same global-region name that ApiTest expects for the default world.
     */
    private static final String GLOBAL = "global_" + uuid("world:default").toString().substring(0, 8);

    @TempDir
    Path data;

    /**
     * Every test assigns this, since stop closes it unconditionally after each test.
     */
    private TestServer server;

    @AfterEach
    void stop() {
        server.close();
    }

    private static UUID uuid(String name) {
        return UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8));
    }

    /** Runs the lines and asserts each text came. */
    private String check(List<String> lines, String... expected) {
        // contains checks substrings, so order and extra output don't matter; the failure message
        // is built only when an assertion fails.
        String output = server.text(lines.toArray(String[]::new));
        for (String text : expected) {
            assertTrue(output.contains(text), () -> "missing <" + text + "> in:\n" + output);
        }
        return output;
    }

    /** WHO (a player or the console) types /region COMMAND and gets each text back. */
    private String reply(String who, String command, String... texts) {
        // For example, reply("bob", "info", "x") types "bob /region info" and looks for "[bob] x".
        // Only the first line of a multi-line text gets the tag, so later lines carry their own,
        // as in the info test.
        String typed = (who.equals("console") ? "" : who + " ") + "/region " + command;
        return check(List.of(typed), Arrays.stream(texts).map(text -> "[" + who + "] " + text).toArray(String[]::new));
    }

    /** alice (region.admin), bob and the others at 0 64 0, inside home (0 64 0 to 10 70 10). */
    private void adminWithHome(String... others) {
        // Only alice and bob start; extra names are joined at 0 64 0, which lies inside home.
        server = TestServer.withPlayers(data, "alice", "bob");
        server.run("perm alice region.admin");
        for (String other : others) {
            server.run("join " + other + " 0 64 0");
        }
        server.createHome("alice", "home");
    }

    /**
     * Makes a region in another world so the list test can show that it is left out.
     */
    public static class FarRegionInNether implements Runnable {
        public void run() {
            UUID nether = uuid("world:nether");
            assertNotNull(RegionAPIFactory.getAPI().createRegion("far", nether, 0, 64, 0, 9, 70, 9).join());
        }
    }

    public static class HomeMembersMayBreak implements Runnable {
        public void run() {
            RegionFlag flag = RegionFlag.fromKey("action.break");
            assertTrue(RegionAPIFactory.getAPI().getRegion("home").orElseThrow().getMemberBoolean(flag));
        }
    }

    /**
     * 3.7 65 -2.5 floors to 3, 65, -3 and -4.5 70.2 8 floors to -5, 70, 8. The outline takes the
     * smaller and larger value on each axis, giving (-5, 65, -3)-(3, 70, 8), and is sent only
     * after the second position.
     */
    @Test
    void pos1AndPos2TakeBlockCornersAndSendTheOutlineOnceBothAreSet() {
        server = TestServer.withPlayers(data, "alice");
        String first = check(List.of("move alice 3.7 65 -2.5", "alice /region pos1"),
                "[alice] " + RM + "First position set to: 3, 65, -3");
        assertFalse(first.contains("[alice packet] selection ("), first);
        List<String> second = server.run("move alice -4.5 70.2 8", "alice /region pos2");
        assertTrue(second.contains("[alice] " + RM + "Second position set to: -5, 70, 8"), second::toString);
        assertEquals(List.of("[alice packet] selection (-5, 65, -3)-(3, 70, 8)"),
                second.stream().filter(line -> line.startsWith("[alice packet]")).toList());
    }

    /**
     * endsWith pins these three lines as the last of the output, in this order.
     */
    @Test
    void deselectClearsTheSelectionSoCreateAsksForPositions() {
        server = TestServer.withPlayers(data, "alice");
        String out = server.text("alice /region pos1", "move alice 10 70 10", "alice /region pos2",
                "alice /region deselect", "alice /region create x");
        assertTrue(out.endsWith("[alice packet] selection cleared\n[alice] " + RM + "Selection cleared.\n[alice] " + RM
                + "You need to set both positions first. Use /region pos1 and /region pos2"), out);
    }

    /**
     * Inclusive bounds give 11x7x11: 10-0+1, 70-64+1 and 10-0+1. The selection is cleared on
     * success, so a second create asks for positions again.
     */
    @Test
    void createMakesARegionFromTheSelectionAndUsesItUp() {
        server = TestServer.withPlayers(data, "alice");
        check(List.of("alice /region pos1", "move alice 10 70 10", "alice /region pos2", "alice /region create home"),
                "[alice] " + RM + "Region 'home' created successfully!\n[alice] (0, 64, 0) to (10, 70, 10) [11x7x11",
                "[alice packet] selection cleared");
        reply("alice", "list", "  • home [BOUNDED | Prio: 1] (0,64,0)-(10,70,10)");
        reply("alice", "create home2", RM + "You need to set both positions first.");
    }

    /**
     * The console needs no permission; after both deletions only GLOBAL is left, hence the count
     * of 1.
     */
    @Test
    void deleteNeedsRegionAdminForPlayersNotForTheConsole() {
        server = TestServer.withPlayers(data, "alice");
        server.createHome("alice", "home");
        server.create("alice", "spare", "20 64 20", "30 70 30");
        reply("alice", "delete home", "You don't have permission to delete regions.");
        server.run("perm alice region.admin");
        reply("alice", "delete spare", RM + "Region 'spare' deleted successfully!");
        reply("console", "delete home", RM + "Region 'home' deleted successfully!");
        reply("alice", "list", RM + "Regions in default (1):");
    }

    /**
     * carol at -4.5 65 -10 floors into neg but is neither owner nor member, so she gets the short
     * view. bob is placed in neg by position, while alice stands outside it and must give its
     * name.
     */
    @Test
    void infoByNameOrPositionShowsDetailsToOwnersMembersAndAdmins() {
        server = TestServer.withPlayers(data, "alice", "bob");
        server.run("perm alice region.admin");
        server.create("alice", "neg", "-20 64 -20", "-5 70 -5");
        reply("alice", "member neg bob add member");
        reply("alice", "flag neg owners-modify-flags false");
        server.run("join carol -4.5 65 -10", "move bob -6 70 -19", "move alice 99 64 99");

        String other = reply("carol", "info", RM + "Information for 'neg':",
                "  You need to be an owner, member, or admin to view additional details.");
        assertFalse(other.contains("Members ("), other);
        reply("bob", "info", "  Members (1):\n[bob]     • bob");
        reply("alice", "info neg", RM + "Information for 'neg':", "  Member Settings:");
    }

    /**
     * Two worlds; far lives in the nether, so alice's list in default counts only home and GLOBAL.
     */
    @Test
    void listShowsTheRegionsOfThePlayersWorld() throws Exception {
        server = TestServer.start(data, "default", "nether");
        server.run("join alice 0 64 0");
        server.createHome("alice", "home");
        server.probe(FarRegionInNether.class);
        String list = reply("alice", "list", RM + "Regions in default (2):", "  • home [BOUNDED | Prio: 1]",
                "  • " + GLOBAL + " [GLOBAL | Prio: 0] (Global)");
        assertFalse(list.contains("far"), list);
    }

    /**
     * -4.5 floors to -5, so alice stands on neg's edge and is inside it. Regions come highest
     * priority first, and only flags off their default are listed.
     */
    @Test
    void hereListsRegionsByPriorityAndNonDefaultFlagsInForce() {
        server = TestServer.withPlayers(data, "alice");
        server.run("perm alice region.admin");
        server.create("alice", "neg", "-20 64 -20", "-5 70 -5");
        reply("alice", "flag neg action.break false");
        String here = server.text("move alice -20 64 -4.5", "alice /region here");
        assertTrue(here.contains("[alice] " + RM + "You are inside 2 region(s):\n[alice] Position: -20, 64, -5\n"
                + "[alice]   1. neg [Priority: 1]\n[alice]   2. " + GLOBAL + " [Priority: 0]"), here);
        assertTrue(here.endsWith("[alice] Applied flags:\n[alice]   • action.break: false"), here);
    }

    /**
     * Without region.admin, alice needs the per-flag permission node. "maybe" is refused while
     * "off" is read as false. bob, who is neither owner nor member, can break at 5 65 5 only until
     * the flag is set.
     */
    @Test
    void flagChecksPermissionAndTypeAndIsInForceAtOnce() {
        server = TestServer.withPlayers(data, "alice", "bob");
        server.createHome("alice", "home");
        reply("alice", "flag home action.break false", RM + "You don't have permission to modify the 'action.break'"
                + " flag.\n[alice] Required permission: qualarex.regionmanager.flags.modify.action.break");
        server.run("perm alice qualarex.regionmanager.flags.modify.action.break");
        reply("alice", "flag home action.break maybe",
                RM + "Invalid value 'maybe' for flag action.break (type: Boolean)");
        check(List.of("break bob 5 65 5"), "[bob break] 5 65 5 Rock_Stone: allowed");
        reply("alice", "flag home action.break off", RM + "Flag 'action.break' set to 'false' for region 'home'");
        check(List.of("break bob 5 65 5"), "[bob break] 5 65 5 Rock_Stone: cancelled");
    }

    /**
     * Plain bob is refused until alice makes him an owner.
     */
    @Test
    void priorityIsSetByAdminOrOwnerOnly() {
        adminWithHome();
        reply("bob", "priority home 7", RM + "You don't have permission to set region priority.");
        reply("alice", "member home bob add owner");
        reply("bob", "priority home 7", RM + "Priority for 'home' set to 7");
        reply("bob", "list", "  • home [BOUNDED | Prio: 7]");
    }

    /**
     * carol is added by UUID without joining, and the owner list prints her as the first 8
     * characters of that id followed by "...". After bob's removal, the member list ends at its
     * header.
     */
    @Test
    void memberAddsListsAndRemovesByNameOrUuid() {
        adminWithHome();
        UUID carol = uuid("player:carol");
        reply("alice", "member home bob add member", RM + "Added bob as member of 'home'");
        reply("alice", "member home " + carol + " add owner", RM + "Added " + carol + " as owner of 'home'");
        reply("alice", "member home - list member", RM + "Members of 'home':\n[alice]   • bob");
        reply("alice", "member home - list owner",
                RM + "Owners of 'home':\n[alice]   • " + carol.toString().substring(0, 8) + "...");
        reply("alice", "member home bob remove member", RM + "Removed bob as member of 'home'");
        String members = server.text("alice /region member home - list member");
        assertTrue(members.endsWith("[alice] " + RM + "Members of 'home':"), members);
    }

    /**
     * By default members use the region's global flags, so memberflag is refused without storing
     * anything. After membermode false it is stored, and the probe reads it back through the API.
     */
    @Test
    void memberflagIsStoredOnlyInMemberSpecificMode() throws Exception {
        adminWithHome();
        String refused = reply("alice", "memberflag home action.break true",
                RM + "Cannot set member-specific flags when MEMBERS_USE_GLOBAL_FLAGS is enabled.");
        assertFalse(refused.contains("Member flag '"), refused);
        reply("alice", "membermode home false");
        reply("alice", "memberflag home action.break true", RM + "Member flag 'action.break' set to 'true' for region");
        server.probe(HomeMembersMayBreak.class);
    }

    /**
     * bob here is a plain player, so only alice's change goes through, and info then shows the new
     * mode.
     */
    @Test
    void membermodeIsSetByAdminOrOwnerOnly() {
        adminWithHome();
        reply("bob", "membermode home false", RM + "Only administrators or region owners can modify the member flag");
        reply("alice", "membermode home false", RM + "Member flag mode for 'home' set to: MEMBER-SPECIFIC FLAGS");
        reply("alice", "info home", "    • Use Global Flags: No");
    }

    /**
     * HOME clashes with home regardless of case. 10 64 10 to 20 70 20 shares the corner column at
     * 10, 10 with home, 20 to 10030 on x spans 10011 blocks, and pos1 equal to pos2 is a single
     * point. None is created, so the list still counts 2.
     */
    @Test
    void createRefusesTakenNameAnyCaseOverlapTooLargeAndSinglePoint() {
        server = TestServer.withPlayers(data, "alice");
        server.createHome("alice", "home");
        server.run("move alice 10 64 10", "alice /region pos1", "move alice 20 70 20", "alice /region pos2");
        reply("alice", "create HOME", RM + "A region named 'HOME' already exists.");
        String fail = RM + "Failed to create region: java.lang.IllegalArgumentException: Region ";
        reply("alice", "create touching", fail + "overlaps with existing bounded region");
        server.run("move alice 20 64 20", "alice /region pos1", "move alice 10030 64 20", "alice /region pos2");
        reply("alice", "create big", fail + "bounds are too large (max 10000 blocks per dimension)");
        server.run("move alice 40 64 40", "alice /region pos1", "alice /region pos2");
        reply("alice", "create dot", fail + "cannot be a single point");
        reply("alice", "list", RM + "Regions in default (2):");
    }

    /**
     * Most commands answer "Region 'nope' not found.", while info and console delete word it
     * differently. The owners flag takes a list of UUIDs, so a name there is refused.
     */
    @Test
    void commandsAnswerUnknownRegionFlagOrPlayer() {
        adminWithHome();
        for (String command : List.of("flag nope action.break false", "priority nope 5", "member nope bob add member",
                "memberflag nope action.break true", "membermode nope true")) {
            reply("alice", command, RM + "Region 'nope' not found.");
        }
        reply("alice", "info nope", RM + "Region not found.");
        reply("console", "delete nope", RM + "Region 'nope' not found or couldn't be deleted.");
        reply("alice", "flag home x true", RM + "Invalid flag 'x'.");
        reply("alice", "memberflag home x true", RM + "Invalid flag 'x'.");
        reply("alice", "member home zed add member", RM + "Player 'zed' not found.");
        reply("alice", "flag home owners zed", RM + "Invalid UUID in list: zed");
    }

    /**
     * bob is made owner, carol a member with the region.flags.modify.* wildcard, and members may
     * invite. Even so, carol can't manage owners or change owners-modify-flags. Once alice sets
     * that to false, owner bob can't change flags or member flags either.
     */
    @Test
    void flagAndMemberRightsFollowAdminOwnerWildcardAndRegionSettings() {
        adminWithHome("carol");
        reply("carol", "member home bob list member", RM + "You don't have permission to manage members");
        check(List.of("alice /region member home bob add owner", "alice /region member home carol add member",
                "alice /region flag home members-can-invite true", "perm carol region.flags.modify.*"));
        reply("carol", "member home bob add owner", RM + "Only owners or admins can manage owners.");
        reply("bob", "flag home action.build false", RM + "Flag 'action.build' set to 'false' for region 'home'");
        reply("carol", "flag home item.drop false", RM + "Flag 'item.drop' set to 'false' for region 'home'");
        reply("carol", "flag home owners-modify-flags false",
                RM + "Only administrators or region owners can modify the 'owners-modify-flags' setting.");
        reply("alice", "flag home owners-modify-flags false");
        reply("bob", "flag home action.build true", RM + "You don't have permission to modify the 'action.build' flag");
        reply("bob", "memberflag home action.build true", RM + "You don't have permission to modify member flags.");
    }

    /**
     * Priority accepts 0 to 1000 inclusive; errors from argument parsing, such as a non-number,
     * come without the RM prefix.
     */
    @Test
    void argumentsAreCheckedForCountTypeRoleActionAndRange() {
        adminWithHome();
        reply("alice", "priority home 1001", RM + "Priority must be between 0 and 1000.");
        reply("alice", "priority home -1", RM + "Priority must be between 0 and 1000.");
        reply("alice", "priority home 1000", RM + "Priority for 'home' set to 1000");
        reply("alice", "priority home abc", "Invalid priority: 'abc' is not a whole number.");
        reply("alice", "create", "Usage: /region create <name>");
        reply("alice", "membermode home maybe", "Invalid mode: 'maybe' is not true or false.");
        reply("alice", "member home bob invite member", RM + "Invalid action. Use: add, remove, or list");
        reply("alice", "member home bob add friend", RM + "Invalid role. Use: owner or member");
        reply("alice", "flag home message.notification.duration soon",
                RM + "Invalid value 'soon' for flag message.notification.duration (type: Integer)");
    }
}
