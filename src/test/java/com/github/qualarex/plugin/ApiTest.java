/*
 * Tests the public region API inside a running test server. Each test hands a probe class, a
 * Runnable, to the server, which runs it so the assertions act on the live API. The probes share
 * static helpers, fixed UUIDs and the EVENTS list, and createHome with assertHomeSettings gives
 * several of them one known region to start from. Restart tests start two servers on the same
 * temporary data folder, so what the first saves is what the second loads.
 */
package com.github.qualarex.plugin;

import com.github.qualarex.plugin.api.RegionAPIFactory;
import com.github.qualarex.plugin.api.RegionBuilder;
import com.github.qualarex.plugin.api.util.RegionAPI;
import com.github.qualarex.plugin.api.util.RegionCustomData;
import com.github.qualarex.plugin.api.util.RegionCustomDataRegistry;
import com.github.qualarex.plugin.api.util.RegionStats;
import com.github.qualarex.plugin.flag.RegionFlag;
import com.github.qualarex.plugin.region.AbstractRegion;
import com.hypixel.hytale.server.worldgen.util.bounds.WorldBounds;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ApiTest {

    /**
     * Name-based UUIDs: the same string always gives the same id, so these stay equal across runs
     * and to the ids CommandsTest builds the same way.
     */
    static final UUID WORLD = uuid("world:default");
    static final UUID MARS = uuid("world:mars");
    static final UUID ALICE = uuid("player:alice");
    static final UUID BOB = uuid("player:bob");
    static final UUID CAROL = uuid("player:carol");
    /**
     * Expected name of WORLD's global region: "global_" plus the first 8 characters of the world
     * UUID's string form. The probes never create it, yet rely on it existing, and it sorts before
     * "home" in names().
     */
    static final String GLOBAL = "global_" + WORLD.toString().substring(0, 8);
    /**
     * Copy-on-write list, so listener calls may append from any thread while a probe reads it.
     */
    static final List<String> EVENTS = new CopyOnWriteArrayList<>();

    /**
     * A new folder for each test; both server starts inside one test share it.
     */
    @TempDir
    Path data;

    /**
     * try-with-resources closes the server even when the probe's assertions fail.
     */
    private void probeIn(Class<? extends Runnable> probe) throws Exception {
        try (TestServer server = TestServer.start(data)) {
            server.probe(probe);
        }
    }

    static UUID uuid(String name) {
        return UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8));
    }

    static RegionFlag flag(String key) {
        return RegionFlag.fromKey(key);
    }

    /** The API, with a listener recording "EVENT region" into EVENTS. */
    static RegionAPI api() {
        RegionAPI api = RegionAPIFactory.getAPI();
        api.registerListener((event, region, details) -> EVENTS.add(event + " " + region.getName()));
        return api;
    }

    /**
     * Throws NoSuchElementException when no region has that name.
     */
    static AbstractRegion region(String name) {
        return RegionAPIFactory.getAPI().getRegion(name).orElseThrow();
    }

    /**
     * Sorted, so assertions don't depend on the order in which the API returns regions.
     */
    static List<String> names(List<AbstractRegion> regions) {
        return regions.stream().map(AbstractRegion::getName).sorted().toList();
    }

    /**
     * Matches what createHome sets; the resize and restart probes call it to show those settings
     * were kept.
     */
    static void assertHomeSettings(AbstractRegion home) {
        assertEquals(7, home.getPriority());
        assertFalse(home.getBoolean(flag("action.break")));
        assertEquals("spawn,home", home.getString(flag("player.command.deny")));
        assertTrue(home.getMemberBoolean(flag("action.build")));
        assertEquals(List.of(ALICE), home.getOwners());
        assertEquals(List.of(BOB), home.getMembers());
    }

    public static class CreateQueryRemoveProbe implements Runnable {
        public void run() {
            RegionAPI api = api();
            // The corners come high first, yet point 5 65 5 later finds home, so either corner
            // order is accepted.
            AbstractRegion home = api.createRegion("Home", WORLD, 10, 70, 10, 0, 64, 0).join();
            api.createGlobalRegion("mars_global", MARS).join();
            // This box touches home only at x=10, z=10, which is enough for it to be refused as an
            // overlap; join reports the failure as a CompletionException.
            assertThrows(CompletionException.class, () -> api.createRegion("x", WORLD, 10, 64, 10, 20, 70, 20).join());
            // WORLD already has its global region, so a second one is refused.
            assertThrows(CompletionException.class, () -> api.createGlobalRegion("x", WORLD).join());
            // Lookup ignores case, and the name is stored lower-case, as the "home" entries below
            // show.
            assertSame(home, api.getRegion("HOME").orElseThrow());
            // Bounds include both corners: x 10 is inside home, and x 11 on the next line is not.
            assertEquals(List.of(GLOBAL, "home"), names(api.getRegionsAt(WORLD, 10, 70, 10)));
            assertEquals(List.of(GLOBAL), names(api.getRegionsAt(WORLD, 11, 70, 10)));
            assertSame(home, api.getApplicableRegionAt(WORLD, 5, 65, 5).orElseThrow());
            // The area starts at home's corner 10 0 10 and still finds it, and the global region
            // is left out.
            assertEquals(List.of("home"), names(api.getRegionsInArea(WORLD, new WorldBounds(10, 0, 10, 40, 99, 40))));
            assertEquals(List.of("mars_global"), names(api.getRegionsInWorld(MARS)));
            // These counts are taken while GLOBAL, home and mars_global all exist.
            assertEquals(new RegionStats(3, 2, 1), api.getStats());
            assertTrue(api.removeRegion("home").join());
            // Removing a name that no longer exists gives false, not an error.
            assertFalse(api.removeRegion("home").join());
            assertEquals(List.of(GLOBAL), names(api.getRegionsAt(WORLD, 5, 65, 5)));
            // GLOBAL's creation never shows up here, only the changes made after the listener was
            // registered.
            assertEquals(List.of("REGION_CREATED home", "REGION_CREATED mars_global", "REGION_REMOVED home"), EVENTS);
        }
    }

    @Test
    void apiCreatesQueriesAndRemovesRegionsAndTellsListeners() throws Exception {
        probeIn(CreateQueryRemoveProbe.class);
    }

    /** Creates "home" (0 64 0 to 10 70 10) with the settings assertHomeSettings checks. */
    static void createHome(RegionAPI api) {
        api.createRegion("home", WORLD, 0, 64, 0, 10, 70, 10).join();
        assertTrue(api.addOwner("home", ALICE).join());
        assertTrue(api.addMember("home", BOB).join());
        assertTrue(api.setRegionPriority("home", 7).join());
        assertTrue(api.setRegionFlag("home", flag("action.break"), false).join());
        assertTrue(api.setRegionFlag("home", flag("player.command.deny"), "spawn,home").join());
        assertTrue(api.setMemberFlag("home", flag("action.build"), true).join());
    }

    public static class FlagsAndMembersProbe implements Runnable {
        public void run() {
            RegionAPI api = api();
            RegionFlag brk = flag("action.break"), deny = flag("player.command.deny");
            createHome(api);
            // A null member flag value clears the setting, so it reads back as null.
            api.setMemberFlag("home", deny, null).join();
            assertNull(region("home").getMemberString(deny));
            // Cleared so that EVENTS holds only what happens below.
            EVENTS.clear();
            // An unknown region gives false, while a value of the wrong type ("no" for a Boolean
            // flag) fails the future; neither adds an event.
            assertFalse(api.setRegionFlag("nope", brk, false).join());
            assertThrows(CompletionException.class, () -> api.setRegionFlag("home", brk, "no").join());
            api.setRegionFlag(GLOBAL, deny, "tp").join();

            // Inside home its own value wins; at 50 65 50, outside home, GLOBAL's "tp" applies.
            assertEquals("spawn,home", api.getFlagAt(WORLD, 5, 65, 5, deny, String.class));
            assertEquals("tp", api.getFlagAt(WORLD, 50, 65, 50, deny, String.class));
            assertEquals(false, api.getFlagAt(WORLD, 5, 65, 5, brk, Boolean.class));
            // action.break is false in home, but alice as owner is still allowed, while bob as a
            // plain member is not.
            assertTrue(api.isAllowedAt(WORLD, 5, 65, 5, brk, ALICE));
            assertFalse(api.isAllowedAt(WORLD, 5, 65, 5, brk, BOB));
            api.setRegionFlag("home", flag("members-bypass-all"), true).join();
            assertTrue(api.isAllowedAt(WORLD, 5, 65, 5, brk, BOB));
            // && runs removeMember only if removeOwner returned true.
            assertTrue(api.removeOwner("home", ALICE).join() && api.removeMember("home", BOB).join());
            assertFalse(api.isAllowedAt(WORLD, 5, 65, 5, brk, ALICE));

            // At priority 9 GLOBAL outranks home's 7, so it becomes the applicable region even
            // inside home, and its "tp" wins.
            api.setRegionPriority(GLOBAL, 9).join();
            assertEquals(GLOBAL, api.getApplicableRegionAt(WORLD, 5, 65, 5).orElseThrow().getName());
            assertEquals("tp", api.getFlagAt(WORLD, 5, 65, 5, deny, String.class));

            // The batch lambda receives the API, and its boolean result becomes the future's
            // value.
            assertTrue(api.executeBatch(a -> a.addMember("home", CAROL).join() && a.isMember("home", CAROL)).join());
            // There is one event per successful change, in call order: GLOBAL's deny flag, home's
            // members-bypass-all flag, the two removals, the priority change as REGION_MODIFIED,
            // and the batch's MEMBER_ADDED.
            assertEquals(List.of("FLAG_CHANGED " + GLOBAL, "FLAG_CHANGED home", "OWNER_REMOVED home", "MEMBER_REMOVED home",
                    "REGION_MODIFIED " + GLOBAL, "MEMBER_ADDED home"), EVENTS);
        }
    }

    @Test
    void apiSetsPriorityFlagsOwnersAndMembersThatAreInForceAtOnce() throws Exception {
        try (TestServer server = TestServer.withPlayers(data, "alice", "bob")) {
            server.probe(FlagsAndMembersProbe.class);
        }
    }

    public static class ResizeProbe implements Runnable {
        public void run() {
            RegionAPI api = api();
            createHome(api);
            EVENTS.clear();
            // Grow to 0 60 0 to 20 80 20, shrink to 2 64 2 to 5 70 5, then move to 100 64 100 to
            // 110 70 110, each applied to the previous result.
            WorldBounds[] resizes = {new WorldBounds(0, 60, 0, 20, 80, 20), new WorldBounds(2, 64, 2, 5, 70, 5),
                    new WorldBounds(100, 64, 100, 110, 70, 110)};
            for (WorldBounds bounds : resizes) {
                assertTrue(api.resizeRegion("home", bounds).join(), bounds.toString());
                AbstractRegion home = region("home");
                assertEquals(bounds.toString(), home.getBounds().toString());
                assertHomeSettings(home);
                // Each new low corner must already resolve to home, so the position index follows
                // every resize at once.
                assertSame(home, api.getApplicableRegionAt(WORLD, bounds.getLowBoundX(), bounds.getLowBoundY(),
                        bounds.getLowBoundZ()).orElseThrow());
            }
            assertEquals(List.of(GLOBAL, "home"), names(api.getRegionsInWorld(WORLD)));
            // After the move, 3 65 3, which lay inside the old bounds, is left to GLOBAL only.
            assertEquals(List.of(GLOBAL), names(api.getRegionsAt(WORLD, 3, 65, 3)));
            assertEquals(false, api.getFlagAt(WORLD, 105, 65, 105, flag("action.break"), Boolean.class));
            // Each resize fires exactly one REGION_MODIFIED.
            assertEquals(List.of("REGION_MODIFIED home", "REGION_MODIFIED home", "REGION_MODIFIED home"), EVENTS);
        }
    }

    @Test
    void resizeGrowsShrinksAndMovesARegionKeepingItsSettings() throws Exception {
        probeIn(ResizeProbe.class);
    }

    public static class RefusedResizeProbe implements Runnable {
        public void run() {
            RegionAPI api = api();
            createHome(api);
            api.createRegion("shop", WORLD, 20, 64, 0, 30, 70, 10).join();
            EVENTS.clear();
            // The refused cases: 0 to 25 on x overlaps shop from 20 to 25; z from -20000 to 10
            // spans 20011 blocks; and 5 65 5 to itself is a single point.
            WorldBounds[] refused = {new WorldBounds(0, 64, 0, 25, 70, 10), new WorldBounds(0, 64, -20000, 10, 70, 10),
                    new WorldBounds(5, 65, 5, 5, 65, 5)};
            for (WorldBounds bounds : refused) {
                assertFalse(api.resizeRegion("home", bounds).join(), bounds.toString());
                AbstractRegion home = region("home");
                assertEquals("(0, 64, 0)-(10, 70, 10)", home.getBounds().toString());
                assertHomeSettings(home);
                assertSame(home, api.getApplicableRegionAt(WORLD, 5, 65, 5).orElseThrow());
            }
            // A global region can't be resized either.
            assertFalse(api.resizeRegion(GLOBAL, new WorldBounds(0, 0, 0, 5, 5, 5)).join());
            assertEquals(List.of(GLOBAL, "home", "shop"), names(api.getRegionsInWorld(WORLD)));
            // A refused resize fires no event.
            assertEquals(List.of(), EVENTS);
        }
    }

    @Test
    void refusedResizeLeavesTheRegionAsItWas() throws Exception {
        probeIn(RefusedResizeProbe.class);
    }

    public static class BuilderProbe implements Runnable {
        public void run() {
            // withBounds takes the corners high first and the built region has them normalised;
            // allowPvP(false) sets player.pvp, which the assertion below reads.
            AbstractRegion plot = RegionBuilder.create("plot", WORLD).withBounds(10, 70, 10, 0, 64, 0).withPriority(5)
                    .withFlag(flag("action.break"), false).allowPvP(false).withMemberFlag(flag("action.build"), true)
                    .withOwner(ALICE).build().join();
            assertSame(plot, region("plot"));
            assertEquals("(0, 64, 0)-(10, 70, 10)", plot.getBounds().toString());
            assertEquals(5, plot.getPriority());
            assertFalse(plot.getBoolean(flag("action.break")) || plot.getBoolean(flag("player.pvp")));
            assertTrue(plot.getMemberBoolean(flag("action.build")));
            assertEquals(List.of(ALICE), plot.getOwners());

            AbstractRegion mars = RegionBuilder.create("mars", MARS).withBounds(0, 0, 0, 1, 1, 1).asGlobal().withPriority(3)
                    .withFlag(flag("player.chat"), false).build().join();
            assertTrue(mars.isGlobal());
            assertEquals(3, mars.getPriority());
            assertFalse(mars.getBoolean(flag("player.chat")));
            // With no bounds and no asGlobal, build itself throws before any future exists.
            assertThrows(IllegalStateException.class, () -> RegionBuilder.create("none", WORLD).build());
        }
    }

    @Test
    void builderCreatesBoundedAndGlobalRegionsWithSettingsInOneChain() throws Exception {
        probeIn(BuilderProbe.class);
    }

    public record Shop(Map<String, Object> values) implements RegionCustomData {
        public String getPluginId() {
            // The id under which this data is stored and found, matching the key given to
            // registerDeserializer and getCustomData.
            return "shop";
        }

        public Object serialize() {
            return values;
        }

        public void deserialize(Object data) {
        }
    }

    public static class AddShopDataProbe implements Runnable {
        public void run() {
            RegionAPIFactory.getAPI().createRegion("market", WORLD, 0, 64, 0, 10, 70, 10).join()
                    .addCustomData(new Shop(Map.of("keeper", "alice", "price", 42)));
        }
    }

    /** What a shop plugin does when the server loads it, before RegionManager loads its regions. */
    @SuppressWarnings("unchecked")
    public static class RegisterShopProbe implements Runnable {
        public void run() {
            // The unchecked cast assumes stored shop data loads back as a map.
            RegionCustomDataRegistry.registerDeserializer("shop", data -> new Shop((Map<String, Object>) data));
        }
    }

    public static class ShopDataLoadedProbe implements Runnable {
        public void run() {
            Map<String, Object> values = ((Shop) region("market").getCustomData("shop")).values();
            assertEquals("alice", values.get("keeper"));
            // Read as a Number because the loaded 42 need not come back as an Integer.
            assertEquals(42, ((Number) values.get("price")).intValue());
        }
    }

    @Test
    void customDataSurvivesRestartThroughItsRegisteredDeserializer() throws Exception {
        probeIn(AddShopDataProbe.class);
        // The second server reuses the folder the first one saved to.
        try (TestServer server = TestServer.startAfter(data, RegisterShopProbe.class)) {
            server.probe(ShopDataLoadedProbe.class);
        }
    }

    public static class RemoveSpareProbe implements Runnable {
        public void run() {
            RegionAPI api = RegionAPIFactory.getAPI();
            createHome(api);
            api.createRegion("spare", WORLD, 20, 64, 20, 30, 70, 30).join();
            assertTrue(api.removeRegion("spare").join());
            // Names that differ only by a space versus an underscore must stay two separate
            // regions, each keeping its own bounds after restart.
            api.createRegion("my home", WORLD, 40, 64, 40, 45, 70, 45).join();
            api.createRegion("my_home", WORLD, 50, 64, 50, 55, 70, 55).join();
        }
    }

    public static class SettingsLoadedProbe implements Runnable {
        public void run() {
            assertHomeSettings(region("home"));
            assertEquals("(0, 64, 0)-(10, 70, 10)", region("home").getBounds().toString());
            assertTrue(RegionAPIFactory.getAPI().getRegion("spare").isEmpty());
            assertEquals("(40, 64, 40)-(45, 70, 45)", region("my home").getBounds().toString());
            assertEquals("(50, 64, 50)-(55, 70, 55)", region("my_home").getBounds().toString());
        }
    }

    @Test
    void regionSettingsSurviveRestartAndRemovedRegionFilesAreDeleted() throws Exception {
        probeIn(RemoveSpareProbe.class);
        // Each region is saved as its name plus .json under this path, and a removed region's file
        // is gone.
        Path regions = data.resolve("RegionManager/regions");
        assertTrue(Files.exists(regions.resolve("home.json")));
        assertFalse(Files.exists(regions.resolve("spare.json")));
        probeIn(SettingsLoadedProbe.class);
    }
}
