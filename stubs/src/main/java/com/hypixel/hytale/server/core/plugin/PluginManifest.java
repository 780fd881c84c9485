// Stand-in for the game server's API: what a plugin's manifest.json declares.
package com.hypixel.hytale.server.core.plugin;

public class PluginManifest {

    private final String name;
    private final String version;
    private final String main;

    public PluginManifest(String name, String version, String main) {
        this.name = name;
        this.version = version;
        this.main = main;
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public String getMain() {
        return main;
    }

    @Override
    public String toString() {
        return name + " " + version;
    }
}
