/*
 * Runs one in-process server with the plugin for a test, which builds it through start, startAfter
 * or withPlayers and closes it to stop the server. The constructor always loads, then runs the
 * optional probe, then starts, so a probe given to startAfter sees the loaded plugin before start
 * runs. All console traffic goes through the one server field, and run collects each line's output
 * in the order the lines were given.
 */
package com.github.qualarex.plugin;

import standin.StandInServer;

import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Starts the stand-in server with the plugin the way it loads the jar (manifest, own class
 * loader, setup, start, worlds, AllWorldsLoadedEvent) and plays its console. The test classes
 * are loaded beside the plugin, so a probe can call the API that the plugin hands out.
 */
final class TestServer implements AutoCloseable {

    final StandInServer server;

    private TestServer(Path dataDir, List<String> worlds, Class<? extends Runnable> beforeSetup) {
        // The server's own printing goes to a stream that discards everything, so tests see output
        // only through what run returns.
        server = new StandInServer(dataDir, worlds, new PrintStream(OutputStream.nullOutputStream()));
        // These paths are relative, so tests must run with the project directory as the working
        // directory.
        server.load(Path.of("target/classes"), Path.of("target/test-classes"));
        if (beforeSetup != null) {
            // The probe needs the plugin class loader, so it can only run after load.
            probe(beforeSetup);
        }
        server.start();
    }

    static TestServer start(Path dataDir, String... worlds) {
        return new TestServer(dataDir, List.of(worlds), null);
    }

    /**
     * Starts a server where PROBE runs once the plugin is loaded and before its setup, as another
     * plugin loaded beside it would.
     */
    static TestServer startAfter(Path dataDir, Class<? extends Runnable> probe) {
        return new TestServer(dataDir, List.of(), probe);
    }

    /** Starts a server with one player per name, each at 0 64 0. */
    static TestServer withPlayers(Path dataDir, String... names) {
        TestServer server = start(dataDir);
        for (String name : names) {
            server.run("join " + name + " 0 64 0");
        }
        return server;
    }

    /** Runs console lines and returns all the output lines they produced. */
    List<String> run(String... lines) {
        List<String> output = new ArrayList<>();
        for (String line : lines) {
            // Lines run one at a time, so run("a", "b") returns all of a's output followed by all
            // of b's.
            output.addAll(server.run(line));
        }
        return output;
    }

    /** Runs console lines and returns their output as one text. */
    String text(String... lines) {
        return String.join("\n", run(lines));
    }

    /** Selects 0 64 0 to 10 70 10 as NAME and creates REGION there. */
    void createHome(String name, String region) {
        create(name, region, "0 64 0", "10 70 10");
    }

    /** Selects the corners FROM and TO ("x y z") as NAME, creates REGION and moves NAME back. */
    void create(String name, String region, String from, String to) {
        // The selecting player ends back at FROM. The check searches the joined text of all six
        // lines, and on failure it shows that whole text.
        String output = text("move " + name + " " + from, name + " /region pos1", "move " + name + " " + to,
                name + " /region pos2", name + " /region create " + region, "move " + name + " " + from);
        assertTrue(output.contains("created successfully"), output);
    }

    /**
     * Runs a probe class on the world thread inside the plugin's class loader, where it reaches
     * the plugin's API.
     */
    void probe(Class<? extends Runnable> probe) {
        server.callOnWorldThread(() -> {
            // The class is looked up by name in the plugin's loader rather than instantiated from
            // probe, so its references to plugin types resolve through that loader.
            Class<?> loaded = server.getPluginClassLoader().loadClass(probe.getName());
            ((Runnable) loaded.getDeclaredConstructor().newInstance()).run();
            return null;
        });
    }

    @Override
    public void close() {
        // Lets a test stop the server with try-with-resources.
        server.stop();
    }
}
