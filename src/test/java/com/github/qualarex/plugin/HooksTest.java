/*
 * Checks the region flags that work through system-property hooks: command filtering, fluid
 * placement, keep-inventory on death and builder tools. Each test starts a TestServer on a
 * per-test temporary directory and builds the same owned region. It sets flags through the region
 * command as that region's owner, then runs actions as another player and compares the exact
 * output lines in order. Closing the server in try-with-resources ends each test, and the tools
 * test relies on that close to remove its hook property.
 */
package com.github.qualarex.plugin;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class HooksTest {

    /**
     * Each deny line starts with the receiving player's name in brackets, so these constants only
     * match output sent to bob.
     */
    private static final String COMMAND_DENIED = "[bob] [RegionManager] » You cannot use commands in this region.";
    private static final String FLUID_DENIED = "[bob] [RegionManager] » You cannot place fluids in this area.";
    private static final String TOOL_DENIED = "[bob] [RegionManager] » You cannot use construction tools in this area.";
    /**
     * While a server runs, this system property is present; its presence shows that the
     * builder-tools hook is installed.
     */
    private static final String TOOLS_HOOK = "region_manager_mixin.hook.buildertools";

    /**
     * JUnit gives each test a fresh directory, so regions saved in one test are never loaded in
     * another.
     */
    @TempDir
    Path data;

    /** Region home (0 64 0 to 10 70 10) owned by alice, who stands in it beside bob. */
    private TestServer home() {
        TestServer server = TestServer.withPlayers(data, "alice", "bob");
        server.run("perm alice region.admin");
        server.createHome("alice", "home");
        // Making alice an owner matters later, because her fluid and tool actions stay allowed
        // where bob's are cancelled.
        server.run("alice /region member home alice add owner");
        return server;
    }

    private static void flag(TestServer server, String flag, String value) {
        String reply = server.text("alice /region flag home " + flag + " " + value);
        // The flag name is lowercased before the match because the reply echoes it in lower case,
        // so "player.keepInventory" is confirmed by "Flag 'player.keepinventory' set to '". Only
        // the prefix is checked, because values may be quoted.
        assertTrue(reply.contains("Flag '" + flag.toLowerCase() + "' set to '"), reply);
    }

    @Test
    void commandDenyListBlocksListedCommandsInsideTheRegionOnly() {
        try (TestServer server = home()) {
            flag(server, "player.command.deny", "spawn");

            assertEquals(List.of(COMMAND_DENIED), server.run("bob /spawn"));
            assertTrue(server.text("bob /region here").contains("1. home [Priority: 1]"));
            // The x and z of -0.5 fall just outside the 0 to 10 box, so /spawn reaches normal
            // dispatch and fails as unknown instead of being denied.
            server.run("move bob -0.5 64 -0.5");
            assertEquals(List.of("[bob] Unknown command: spawn"), server.run("bob /spawn"));
        }
    }

    @Test
    void commandAllowListPassesOnlyListedCommandsAndCommandFalseBlocksAll() {
        try (TestServer server = home()) {
            // With an allow list, every command not on it is denied, so /spawn is blocked while
            // /region still runs.
            flag(server, "player.command.allow", "region");

            assertEquals(List.of(COMMAND_DENIED), server.run("bob /spawn"));
            assertTrue(server.text("bob /region here").contains("1. home [Priority: 1]"));

            // A general false overrides the allow list, so even the listed /region is denied
            // inside, while outside the region /spawn is dispatched as usual.
            flag(server, "player.command", "false");
            assertEquals(List.of(COMMAND_DENIED), server.run("bob /region here"));
            server.run("move bob 50 64 50");
            assertEquals(List.of("[bob] Unknown command: spawn"), server.run("bob /spawn"));
        }
    }

    @Test
    void commandListsMatchIgnoringCaseAndSpacesAndAllowListOverridesDenyList() {
        try (TestServer server = home()) {
            // The quoted value is a comma-separated list with mixed case and spaces. Matching
            // ignores both, so "/Spawn" and "/home" are denied.
            flag(server, "player.command.deny", "\"Home , SPAWN\"");
            assertEquals(List.of(COMMAND_DENIED), server.run("bob /Spawn"));
            assertEquals(List.of(COMMAND_DENIED), server.run("bob /home"));

            // Once spawn is also on the allow list, the allow entry beats the deny entry for
            // "SPAWN". home, which is only on the deny list, stays blocked.
            flag(server, "player.command.allow", "\" Spawn,region \"");
            assertEquals(List.of("[bob] Unknown command: SPAWN"), server.run("bob /SPAWN"));
            assertEquals(List.of(COMMAND_DENIED), server.run("bob /home"));
        }
    }

    @Test
    void fluidsAreBlockedWhereGeneralOrPerFluidFlagDeniesExceptOutsideAndForOwner() {
        try (TestServer server = home()) {
            // The test expects this per-fluid flag to be rejected here and accepted after the
            // Water placement below, which is why that placement comes before the flag is set.
            String unknown = server.text("alice /region flag home action.build.fluids.water false");
            assertTrue(unknown.contains("Invalid flag 'action.build.fluids.water'"), unknown);
            assertEquals(List.of("[bob fluid] Water 5 65 5: allowed"), server.run("fluid bob Water 5 65 5"));

            flag(server, "action.build.fluids.water", "false");
            assertEquals(List.of(FLUID_DENIED, "[bob fluid] water 5 65 5: cancelled"),
                    server.run("fluid bob water 5 65 5"));
            // A flag set for water leaves lava alone.
            assertEquals(List.of("[bob fluid] lava 5 65 5: allowed"), server.run("fluid bob lava 5 65 5"));

            // The general fluids flag covers every fluid, yet the owner and any placement outside
            // the region stay allowed.
            flag(server, "action.build.fluids", "false");
            assertEquals(List.of(FLUID_DENIED, "[bob fluid] lava 5 65 5: cancelled"),
                    server.run("fluid bob lava 5 65 5"));
            assertEquals(List.of("[alice fluid] lava 5 65 5: allowed"), server.run("fluid alice lava 5 65 5"));
            assertEquals(List.of("[bob fluid] lava 50 64 50: allowed"), server.run("fluid bob lava 50 64 50"));
        }
    }

    @Test
    void keepInventoryFollowsTheFlagAtTheDeathPosition() {
        try (TestServer server = home()) {
            flag(server, "player.keepInventory", "true");

            // The flag is read where the player dies: bob dies at 0 64 0 inside home and keeps his
            // inventory, then dies outside and drops it.
            assertEquals(List.of("[bob die] 0 64 0: inventory kept"), server.run("die bob"));
            server.run("move bob 50 64 50");
            assertEquals(List.of("[bob die] 50 64 50: inventory dropped"), server.run("die bob"));
        }
    }

    @Test
    void builderToolsAreBlockedWhereToolsFlagDeniesAndTheHookIsWithdrawnOnStop() {
        try (TestServer server = home()) {
            // The hook property is present before any tools flag is set, so the server installs
            // the hook at startup.
            assertTrue(System.getProperties().containsKey(TOOLS_HOOK));
            flag(server, "action.build.tools", "false");

            assertEquals(List.of(TOOL_DENIED, "[bob tool] paint 5 65 5: cancelled"),
                    server.run("tool bob paint 5 65 5"));
            assertEquals(List.of("[alice tool] paint 5 65 5: allowed"), server.run("tool alice paint 5 65 5"));
            assertEquals(List.of("[bob tool] paint 50 64 50: allowed"), server.run("tool bob paint 50 64 50"));
        }
        // This check sits after the try block, so it runs once close has stopped the server and
        // the property has been withdrawn.
        assertFalse(System.getProperties().containsKey(TOOLS_HOOK));
    }

    @Test
    void specificToolDenyWinsOverGeneralAllowButSpecificAllowCannotLiftGeneralDeny() {
        try (TestServer server = home()) {
            flag(server, "action.build.tools", "true");
            // The specific brush deny overrides the general allow, matched without regard to case
            // ("Brush"). Other tools, such as line, stay allowed.
            flag(server, "action.build.tools.brush", "false");
            assertEquals(List.of(TOOL_DENIED, "[bob tool] Brush 5 65 5: cancelled"),
                    server.run("tool bob Brush 5 65 5"));
            assertEquals(List.of("[bob tool] line 5 65 5: allowed"), server.run("tool bob line 5 65 5"));

            flag(server, "action.build.tools", "false");
            // The reverse does not hold: a specific allow cannot lift a general deny, so brush
            // stays cancelled.
            flag(server, "action.build.tools.brush", "true");
            assertEquals(List.of(TOOL_DENIED, "[bob tool] brush 5 65 5: cancelled"),
                    server.run("tool bob brush 5 65 5"));
        }
    }
}
