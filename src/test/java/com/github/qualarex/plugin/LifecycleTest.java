/*
 * Checks the plugin across server start and shutdown. Servers run one after another on the same
 * temporary directory, so a second server has to load what the first saved under
 * RegionManager/regions. The tests cover reloading saved regions, creating one global region per
 * world only once, deleting files of removed regions, clearing every hook property on close, and
 * removing a system from the entity store through a reflective call.
 */
package com.github.qualarex.plugin;

import com.hypixel.hytale.component.IComponentRegistry;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class LifecycleTest {

    @TempDir
    Path data;

    /**
     * Regions are saved one JSON file per region in this folder, named after the region, as in
     * "home.json".
     */
    private Path regions() {
        return data.resolve("RegionManager/regions");
    }

    /**
     * Rebuilds the expected global region name from a name-based UUID of "world:" plus the world
     * name. Only the first eight hex digits are kept, so world "default" gives "global_" followed
     * by eight characters.
     */
    private static String globalName(String world) {
        UUID uuid = UUID.nameUUIDFromBytes(("world:" + world).getBytes(StandardCharsets.UTF_8));
        return "global_" + uuid.toString().substring(0, 8);
    }

    private long globalFiles() throws Exception {
        // Files.list keeps the directory open, so the stream is closed by try-with-resources after
        // counting.
        try (Stream<Path> files = Files.list(regions())) {
            return files.filter(f -> f.getFileName().toString().startsWith("global_")).count();
        }
    }

    @Test
    void setupLoadsRegionsSavedEarlierAndServesCommands() {
        try (TestServer server = TestServer.withPlayers(data, "alice")) {
            server.createHome("alice", "home");
        }
        // A new server on the same directory must read home back from disk with its bounds and
        // priority.
        try (TestServer server = TestServer.withPlayers(data, "alice")) {
            String list = server.text("alice /rg list");
            assertTrue(list.contains("home [BOUNDED | Prio: 1] (0,64,0)-(10,70,10)"), list);
            assertTrue(server.text("alice /region here").contains("1. home [Priority: 1]"));
        }
    }

    @Test
    void allWorldsLoadedCreatesOneGlobalRegionPerWorldAlsoAfterRestart() throws Exception {
        try (TestServer server = TestServer.start(data, "default", "nether")) {
            server.run("join alice 0 64 0");
            assertTrue(server.text("alice /region list").contains(globalName("default") + " [GLOBAL"));
        }
        assertTrue(Files.exists(regions().resolve(globalName("default") + ".json")));
        assertTrue(Files.exists(regions().resolve(globalName("nether") + ".json")));

        // After a restart the saved global regions are reused: the default world still lists one
        // region, and two global files exist, not four.
        try (TestServer server = TestServer.start(data, "default", "nether")) {
            server.run("join alice 0 64 0");
            String list = server.text("alice /region list");
            assertTrue(list.contains("Regions in default (1):"), list);
        }
        assertEquals(2, globalFiles());
    }

    @Test
    void shutdownSavesRegionsDeletesRemovedFilesAndTakesHooksDown() {
        try (TestServer server = TestServer.withPlayers(data, "alice")) {
            server.createHome("alice", "home");
            server.create("alice", "spare", "20 64 20", "30 70 30");
            server.run("move alice 100 64 100");
            assertTrue(server.text("/region delete spare").contains("deleted"));
            server.run("alice /region flag home action.break false");
            // This property must exist while the server runs, so its absence after close proves
            // that shutdown removed it.
            assertTrue(System.getProperties().containsKey("region_manager_mixin.hook.commands"));
        }
        // The files are checked after close: home was written and spare's file was removed because
        // spare had been deleted.
        assertTrue(Files.exists(regions().resolve("home.json")));
        assertFalse(Files.exists(regions().resolve("spare.json")));
        for (String hook : new String[] {"commands", "fluids", "keep.inventory", "buildertools"}) {
            assertNull(System.getProperties().get("region_manager_mixin.hook." + hook), hook);
        }
    }

    @Test
    void unregisterSystemTakesASystemOutOfTheEntityStore() throws Exception {
        try (TestServer server = TestServer.withPlayers(data, "alice")) {
            server.run("perm alice region.admin");
            server.createHome("alice", "home");
            server.run("alice /region flag home action.break false", "join bob 0 64 0");
            assertTrue(server.text("break bob 5 65 5").contains("[bob break] 5 65 5 Rock_Stone: cancelled"));

            // The plugin's classes are loaded through the server's plugin class loader, and
            // unregisterSystem is called reflectively. This way the call acts on the classes the
            // running server uses.
            ClassLoader loader = server.server.getPluginClassLoader();
            Object removed = loader.loadClass(RegionManagerPlugin.class.getName())
                    .getMethod("unregisterSystem", IComponentRegistry.class, Class.class)
                    .invoke(null, ((JavaPlugin) server.server.getPlugin()).getEntityStoreRegistry(),
                            loader.loadClass("com.github.qualarex.plugin.systems.BlockBreakEventSystem"));

            // A true result means the break system was found and removed. The break cancelled
            // above is then allowed because nothing checks action.break any more.
            assertEquals(true, removed);
            assertTrue(server.text("break bob 5 65 5").contains("[bob break] 5 65 5 Rock_Stone: allowed"));
        }
    }
}
