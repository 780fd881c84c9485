// Stand-in for the game server's API: lets the server call a plugin's protected lifecycle methods.
package com.hypixel.hytale.server.core.plugin;

public final class PluginLifecycle {

    private PluginLifecycle() {
    }

    public static void setup(JavaPlugin plugin) {
        plugin.setup();
    }

    public static void start(JavaPlugin plugin) {
        plugin.start();
    }

    public static void shutdown(JavaPlugin plugin) {
        plugin.shutdown();
    }
}
