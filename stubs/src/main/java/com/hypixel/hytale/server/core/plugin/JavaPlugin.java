// Stand-in for the game server's API: the base class of a plugin.
package com.hypixel.hytale.server.core.plugin;

import com.hypixel.hytale.component.ComponentRegistryProxy;
import com.hypixel.hytale.server.core.command.system.CommandRegistry;
import com.hypixel.hytale.server.core.event.EventRegistry;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.nio.file.Path;

/**
 * The server calls setup(), then start(), and shutdown() when it stops (see PluginLifecycle).
 */
public abstract class JavaPlugin {

    private final JavaPluginInit init;
    private final CommandRegistry commandRegistry;
    private final ComponentRegistryProxy<EntityStore> entityStoreRegistry;
    private final EventRegistry eventRegistry;

    protected JavaPlugin(JavaPluginInit init) {
        this.init = init;
        Universe universe = Universe.get();
        this.commandRegistry = new CommandRegistry(universe.getCommandManager());
        this.entityStoreRegistry = new ComponentRegistryProxy<>(universe.getEntityStoreRegistry());
        this.eventRegistry = new EventRegistry(universe.getEventBus());
    }

    public String getName() {
        return init.getManifest().getName();
    }

    public PluginManifest getManifest() {
        return init.getManifest();
    }

    public Path getDataDirectory() {
        return init.getDataDirectory();
    }

    public CommandRegistry getCommandRegistry() {
        return commandRegistry;
    }

    public ComponentRegistryProxy<EntityStore> getEntityStoreRegistry() {
        return entityStoreRegistry;
    }

    public EventRegistry getEventRegistry() {
        return eventRegistry;
    }

    protected void setup() {
    }

    protected void start() {
    }

    protected void shutdown() {
    }
}
