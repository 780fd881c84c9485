// Stand-in game server: loads one plugin, creates the worlds and drives them from console lines.
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.plugin.JavaPluginInit;
import com.hypixel.hytale.server.core.plugin.PluginLifecycle;
import com.hypixel.hytale.server.core.plugin.PluginManifest;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.events.AllWorldsLoadedEvent;

import java.io.BufferedReader;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Constructor;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * The stand-in server. From the command line:
 * {@code java -jar game-server-standin.jar [--data DIR] [--world NAME]... PLUGIN_JAR}, then one
 * console line per input line until {@code stop} or end of input.
 *
 * <p>In-process (for tests): {@code new StandInServer(dataDir, worlds, out)}, {@link #load},
 * {@link #start}, {@link #run} for each console line, {@link #stop}. Every plugin call runs on one
 * world thread; {@link #run} returns only when that thread and every thread the plugin started
 * from it have gone quiet, so the plugin's asynchronous replies are part of the line's output.
 */
public final class StandInServer {

    private static final AtomicInteger SERVER_NUMBER = new AtomicInteger();
    private static final int QUIET_CHECKS = 5;
    private static final long QUIET_INTERVAL_MILLIS = 2;
    private static final long QUIET_TIMEOUT_MILLIS = 60_000;

    private enum State { NEW, LOADED, STARTED, STOPPED }

    private final Path dataDir;
    private final List<String> worldNames;
    private final PrintStream out;
    private final ThreadGroup threadGroup;
    private final WorldThread worldThread;
    private final Universe universe;
    private final ConsoleVerbs verbs;
    private final RunnableThreads runnableThreads = new RunnableThreads();

    private final Object outputLock = new Object();
    private List<String> capture;
    private long outputCount;

    private volatile State state = State.NEW;
    private PluginClassLoader classLoader;
    private PluginManifest manifest;
    private JavaPlugin plugin;

    /**
     * @param dataDir    plugins get {@code dataDir/<Name>} as their data directory
     * @param worldNames the worlds to create, the first being the default; empty means one world
     *                   {@code default}
     * @param out        where output lines are written (each also returned by {@link #run})
     */
    public StandInServer(Path dataDir, List<String> worldNames, PrintStream out) {
        this.dataDir = dataDir;
        this.worldNames = worldNames == null || worldNames.isEmpty() ? List.of("default") : List.copyOf(worldNames);
        this.out = out;
        int number = SERVER_NUMBER.incrementAndGet();
        this.threadGroup = new ThreadGroup("standin-server-" + number);
        this.worldThread = new WorldThread(threadGroup, "standin-world-" + number);
        this.universe = Universe.reset(this::emit, worldThread);
        this.verbs = new ConsoleVerbs(this, universe);
    }

    /**
     * Loads the plugin from its paths (jars or class directories), reading {@code manifest.json}
     * from the first path that has one, in a fresh child-first class loader, and constructs its
     * main class with a {@link JavaPluginInit}.
     */
    public synchronized void load(Path... pluginPaths) {
        if (state != State.NEW) {
            throw new IllegalStateException("A plugin is already loaded");
        }
        if (pluginPaths == null || pluginPaths.length == 0) {
            throw new IllegalArgumentException("No plugin path given");
        }
        manifest = readManifest(pluginPaths);
        URL[] urls = new URL[pluginPaths.length];
        for (int i = 0; i < pluginPaths.length; i++) {
            try {
                urls[i] = pluginPaths[i].toAbsolutePath().toUri().toURL();
            } catch (IOException e) {
                throw new IllegalArgumentException("Bad plugin path: " + pluginPaths[i], e);
            }
        }
        classLoader = new PluginClassLoader(urls, StandInServer.class.getClassLoader());
        JavaPluginInit init = new JavaPluginInit(manifest, dataDir.resolve(manifest.getName()));
        plugin = worldThread.call(() -> {
            Thread.currentThread().setContextClassLoader(classLoader);
            Class<?> mainClass = Class.forName(manifest.getMain(), true, classLoader);
            if (!JavaPlugin.class.isAssignableFrom(mainClass)) {
                throw new IllegalArgumentException(manifest.getMain() + " does not extend JavaPlugin");
            }
            Constructor<?> constructor = mainClass.getConstructor(JavaPluginInit.class);
            return (JavaPlugin) constructor.newInstance(init);
        });
        state = State.LOADED;
        emit("[server] loaded " + manifest.getName() + " " + manifest.getVersion());
    }

    /**
     * Sets the mixin system property, calls the plugin's setup() and start(), creates the worlds
     * and fires AllWorldsLoadedEvent.
     */
    public synchronized void start() {
        if (state != State.LOADED) {
            throw new IllegalStateException("load() a plugin first (state " + state + ")");
        }
        System.setProperty(MixinHooks.MIXIN_PROPERTY, "standin");
        worldThread.run(() -> {
            PluginLifecycle.setup(plugin);
            PluginLifecycle.start(plugin);
            for (String name : worldNames) {
                universe.createWorld(name);
            }
            universe.getEventBus().dispatch(new AllWorldsLoadedEvent());
        });
        awaitQuiet();
        state = State.STARTED;
        emit("[server] started with worlds: " + String.join(", ", worldNames));
    }

    /**
     * Runs one console line, waits until the plugin is quiet, and returns the output lines it
     * produced (they are written to {@code out} as they come).
     */
    public synchronized List<String> run(String consoleLine) {
        if (state != State.STARTED) {
            throw new IllegalStateException("The server is not running (state " + state + ")");
        }
        List<String> captured = new ArrayList<>();
        synchronized (outputLock) {
            capture = captured;
        }
        try {
            String line = consoleLine == null ? "" : consoleLine.strip();
            if (line.equals("stop")) {
                stop();
            } else {
                verbs.run(line);
                awaitQuiet();
            }
        } finally {
            synchronized (outputLock) {
                capture = null;
            }
        }
        synchronized (outputLock) {
            return List.copyOf(captured);
        }
    }

    /** Calls the plugin's shutdown() and ends the world thread. */
    public synchronized void stop() {
        if (state == State.STOPPED) {
            return;
        }
        State previous = state;
        state = State.STOPPED;
        if (previous == State.STARTED) {
            try {
                worldThread.run(() -> PluginLifecycle.shutdown(plugin));
            } catch (RuntimeException | Error e) {
                System.err.println("[SEVERE] [server] plugin shutdown failed");
                e.printStackTrace();
            }
            awaitQuiet();
        }
        emit("[server] stopped");
        worldThread.shutdown();
        warnAboutLeftoverThreads();
        if (classLoader != null) {
            try {
                classLoader.close();
            } catch (IOException e) {
                System.err.println("[WARNING] [server] cannot close the plugin class loader: " + e);
            }
        }
    }

    /**
     * Runs the task on the world thread, waits until the plugin is quiet, and returns the task's
     * result. Tests that call the plugin's API directly should go through here, so the threads the
     * plugin starts on first use fall into this server's thread group (and {@link #run} waits for
     * them).
     */
    public synchronized <T> T callOnWorldThread(Callable<T> task) {
        if (state != State.LOADED && state != State.STARTED) {
            throw new IllegalStateException("The server is not running (state " + state + ")");
        }
        try {
            return worldThread.call(task);
        } finally {
            awaitQuiet();
        }
    }

    public ClassLoader getPluginClassLoader() {
        return classLoader;
    }

    public Object getPlugin() {
        return plugin;
    }

    // ---------------------------------------------------------------- internals for ConsoleVerbs

    WorldThread worldThread() {
        return worldThread;
    }

    /** Waits until the world thread has nothing to do and every other thread of the group waits. */
    void awaitQuiet() {
        long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(QUIET_TIMEOUT_MILLIS);
        int quietChecks = 0;
        long lastCount = currentOutputCount();
        while (quietChecks < QUIET_CHECKS) {
            try {
                Thread.sleep(QUIET_INTERVAL_MILLIS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
            long count = currentOutputCount();
            boolean quiet = worldThread.isIdle() && otherThreadsWaiting() && count == lastCount;
            lastCount = count;
            quietChecks = quiet ? quietChecks + 1 : 0;
            if (System.nanoTime() > deadline) {
                System.err.println("[WARNING] [server] the plugin did not go quiet within "
                        + QUIET_TIMEOUT_MILLIS + " ms; going on");
                return;
            }
        }
    }

    private void warnAboutLeftoverThreads() {
        Thread[] threads = new Thread[threadGroup.activeCount() + 16];
        int count = threadGroup.enumerate(threads, true);
        List<String> left = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            if (threads[i] != worldThread.thread() && threads[i].isAlive()) {
                left.add(threads[i].getName() + (threads[i].isDaemon() ? " (daemon)" : ""));
            }
        }
        if (!left.isEmpty()) {
            System.err.println("[WARNING] [server] threads the plugin left running after shutdown: "
                    + String.join(", ", left));
        }
    }

    /**
     * Every thread of the group but the world thread waits (or has ended), and the operating
     * system has none of them ready to run (a thread just woken still says WAITING to Java).
     */
    private boolean otherThreadsWaiting() {
        Thread[] threads = new Thread[threadGroup.activeCount() + 16];
        int count = threadGroup.enumerate(threads, true);
        Set<String> runnable = null;
        for (int i = 0; i < count; i++) {
            Thread thread = threads[i];
            if (thread == worldThread.thread()) {
                continue;
            }
            switch (thread.getState()) {
                case TERMINATED, NEW -> {
                    continue;
                }
                case WAITING, TIMED_WAITING -> {
                }
                default -> {
                    return false;
                }
            }
            if (runnable == null) {
                runnable = runnableThreads.nativeNames();
            }
            if (runnable.contains(RunnableThreads.nativeName(thread))) {
                return false;
            }
        }
        return true;
    }

    private long currentOutputCount() {
        synchronized (outputLock) {
            return outputCount;
        }
    }

    /** Writes and flushes one output line, and records it for the running console line. */
    void emit(String line) {
        synchronized (outputLock) {
            out.println(line);
            out.flush();
            outputCount++;
            if (capture != null) {
                capture.add(line);
            }
        }
    }

    private static PluginManifest readManifest(Path[] paths) {
        for (Path path : paths) {
            String json = readManifestText(path);
            if (json == null) {
                continue;
            }
            JsonObject object = JsonParser.parseString(json).getAsJsonObject();
            String name = required(object, "Name", path);
            String version = required(object, "Version", path);
            String main = required(object, "Main", path);
            return new PluginManifest(name, version, main);
        }
        throw new IllegalArgumentException("No manifest.json in " + List.of(paths));
    }

    private static String required(JsonObject object, String key, Path path) {
        JsonElement element = object.get(key);
        if (element == null || element.isJsonNull()) {
            throw new IllegalArgumentException("manifest.json in " + path + " has no " + key);
        }
        return element.getAsString();
    }

    private static String readManifestText(Path path) {
        try {
            if (Files.isDirectory(path)) {
                Path file = path.resolve("manifest.json");
                return Files.isRegularFile(file) ? Files.readString(file, StandardCharsets.UTF_8) : null;
            }
            if (Files.isRegularFile(path)) {
                try (ZipFile zip = new ZipFile(path.toFile())) {
                    ZipEntry entry = zip.getEntry("manifest.json");
                    if (entry == null) {
                        return null;
                    }
                    try (InputStream in = zip.getInputStream(entry)) {
                        return new String(in.readAllBytes(), StandardCharsets.UTF_8);
                    }
                }
            }
            return null;
        } catch (IOException e) {
            throw new IllegalArgumentException("Cannot read " + path + ": " + e.getMessage(), e);
        }
    }

    // ---------------------------------------------------------------- command line

    public static void main(String[] args) {
        PrintStream stdout = new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8);
        PrintStream stderr = new PrintStream(new FileOutputStream(FileDescriptor.err), true, StandardCharsets.UTF_8);
        System.setOut(stdout);
        System.setErr(stderr);

        Path data = Path.of("data");
        List<String> worlds = new ArrayList<>();
        Path pluginJar = null;
        for (int i = 0; i < args.length; i++) {
            String arg = args[i];
            if ((arg.equals("--data") || arg.equals("--world")) && i + 1 < args.length) {
                if (arg.equals("--data")) {
                    data = Path.of(args[++i]);
                } else {
                    worlds.add(args[++i]);
                }
            } else if (arg.equals("-h") || arg.equals("--help")) {
                stdout.println(usage());
                System.exit(0);
            } else if (!arg.startsWith("--") && pluginJar == null) {
                pluginJar = Path.of(arg);
            } else {
                stderr.println("Unexpected argument: " + arg);
                stderr.println(usage());
                System.exit(2);
            }
        }
        if (pluginJar == null) {
            stderr.println(usage());
            System.exit(2);
        }

        StandInServer server = new StandInServer(data, worlds, stdout);
        try {
            server.load(pluginJar);
            server.start();
        } catch (RuntimeException | Error e) {
            stderr.println("[SEVERE] [server] cannot start: " + e);
            e.printStackTrace();
            System.exit(1);
        }
        try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = in.readLine()) != null) {
                if (line.strip().equals("stop")) {
                    break;
                }
                server.run(line);
            }
        } catch (IOException e) {
            stderr.println("[SEVERE] [server] cannot read standard input: " + e);
        }
        server.stop();
        System.exit(0);
    }

    private static String usage() {
        return "Usage: java -jar game-server-standin.jar [--data DIR] [--world NAME]... PLUGIN_JAR";
    }
}
