/*
 * Connects the region plugin to the server. setup registers the standard flags, initializes the
 * manager from RegionManager.getInstance() and adds the region command. It also adds the
 * protection systems and event listeners, and passes the API from RegionAPIFactory to HookUtil.
 * Global regions are created in onAllWorldsLoaded, which adds one global region to each loaded
 * world that has none. A static helper removes an ECS system by class by reading a registry
 * proxy's private field.
 */
package com.github.qualarex.plugin;

import com.github.qualarex.plugin.api.RegionAPIFactory;
import com.github.qualarex.plugin.commands.RegionCommand;
import com.github.qualarex.plugin.flag.RegionFlag;
import com.github.qualarex.plugin.hook.HookUtil;
import com.github.qualarex.plugin.region.GlobalRegion;
import com.github.qualarex.plugin.systems.BlockBreakEventSystem;
import com.github.qualarex.plugin.systems.BlockInteractEventSystem;
import com.github.qualarex.plugin.systems.BlockPlaceEventSystem;
import com.github.qualarex.plugin.systems.CraftingProtectionEventSystem;
import com.github.qualarex.plugin.systems.DamageProtectionEventSystem;
import com.github.qualarex.plugin.systems.ItemDropProtectionEventSystem;
import com.github.qualarex.plugin.systems.ItemPickupProtectionEventSystem;
import com.github.qualarex.plugin.systems.PlayerChatProtectionEventSystem;
import com.github.qualarex.plugin.systems.RegionTransitionSystem;
import com.github.qualarex.plugin.util.SelectionManager;
import com.hypixel.hytale.component.ComponentRegistry;
import com.hypixel.hytale.component.ComponentRegistryProxy;
import com.hypixel.hytale.component.IComponentRegistry;
import com.hypixel.hytale.component.system.ISystem;
import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.server.core.event.events.player.PlayerChatEvent;
import com.hypixel.hytale.server.core.event.events.player.PlayerDisconnectEvent;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.plugin.JavaPluginInit;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.events.AllWorldsLoadedEvent;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nonnull;

public class RegionManagerPlugin extends JavaPlugin {

    public static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();

    public static final String PLUGIN_NAME = "RegionManager";
    /**
     * Set in setup. onAllWorldsLoaded fetches it again, and initializes it if needed, when the
     * field is still null as that event fires.
     */
    private RegionManager regionManager;

    public RegionManagerPlugin(@Nonnull JavaPluginInit init) {
        super(init);

        LOGGER.atInfo().log("Init " + this.getName() + " version " + this.getManifest().getVersion().toString());

    }

    protected void start(){
        RegionAPIFactory.getAPI();
    }

    protected void setup() {
        LOGGER.atInfo().log("Setting up plugin " + this.getName());

        // The standard flags are registered before the manager is initialized and before any
        // command or system is added. The next line prints the flag set to standard output rather
        // than through LOGGER.
        RegionFlag.registerStandardFlags();
        System.out.println(RegionFlag.getAllFlags());
        regionManager = RegionManager.getInstance();
        regionManager.initialize(this);

        this.getCommandRegistry().registerCommand(new RegionCommand());

        this.getEntityStoreRegistry().registerSystem(new BlockBreakEventSystem());
        this.getEntityStoreRegistry().registerSystem(new BlockInteractEventSystem());
        this.getEntityStoreRegistry().registerSystem(new BlockPlaceEventSystem());
        this.getEntityStoreRegistry().registerSystem(new DamageProtectionEventSystem());
        this.getEntityStoreRegistry().registerSystem(new ItemDropProtectionEventSystem());
        this.getEntityStoreRegistry().registerSystem(new ItemPickupProtectionEventSystem());
        this.getEntityStoreRegistry().registerSystem(new CraftingProtectionEventSystem());

        // Chat protection is not an ECS system: its static onPlayerChat method is a global
        // listener for every PlayerChatEvent.
        this.getEventRegistry().registerGlobal(PlayerChatEvent.class, PlayerChatProtectionEventSystem::onPlayerChat);

        // One instance is both the registered entity system and the disconnect listener, so both
        // paths act on the same object.
        RegionTransitionSystem regionTransitionSystem = new RegionTransitionSystem();
        this.getEntityStoreRegistry().registerSystem(regionTransitionSystem);
        this.getEventRegistry().registerGlobal(PlayerDisconnectEvent.class, regionTransitionSystem::onPlayerDisconnect);

        // Global regions need the universe's world list, so creating them waits for this event
        // instead of running in setup.
        this.getEventRegistry().registerGlobal(AllWorldsLoadedEvent.class, this::onAllWorldsLoaded);

        HookUtil.setup(RegionAPIFactory.getAPI());
    }

    protected void shutdown() {
        // The region manager shuts down first, then the API factory, then the hooks, then the
        // selection cleanup.
        RegionManager.getInstance().shutdown();
        RegionAPIFactory.shutdown();
        HookUtil.shutdown();
        SelectionManager.getInstance().shutdown();
    }

    private void onAllWorldsLoaded(AllWorldsLoadedEvent event){
        // When the field is still null here, the manager is fetched and initialized only if it
        // reports not being initialized, which avoids a second initialize call.
        if(regionManager == null){
            regionManager = RegionManager.getInstance();
            if(!this.regionManager.isInitialized()){
                regionManager.initialize(this);
            }
        }

        LOGGER.atInfo().log("All worlds loaded, creating global regions...");

        try {
            Map<String, World> worlds = Universe.get().getWorlds();

            if (worlds == null || worlds.isEmpty()) {
                LOGGER.atWarning().log("No worlds found in universe");
                return;
            }

            LOGGER.atInfo().log("Found " + worlds.size() + " worlds");

            for (Map.Entry<String, World> entry : worlds.entrySet()) {
                World world = entry.getValue();

                if (world == null) {
                    continue;
                }

                UUID worldId = world.getWorldConfig().getUuid();
                String worldName = world.getWorldConfig().getDisplayName();

                // Uses the first eight characters of the UUID string. A world with UUID
                // 123e4567-e89b-12d3-a456-426614174000 gets the name "global_123e4567".
                String globalRegionName = "global_" + worldId.toString().substring(0, 8);

                // Only create a global region if this world has none yet
                GlobalRegion existingGlobal = regionManager.getGlobalRegion(worldId);

                // The lookup is by world UUID, not by name. A world that already has a global
                // region is left alone, so firing this event again creates no duplicates.
                if (existingGlobal == null) {
                    // With a try per world, a failure for one world is logged and the loop
                    // continues with the next.
                    try {
                        regionManager.createGlobalRegion(globalRegionName, worldId);
                        LOGGER.atInfo().log("Created global region '" + globalRegionName
                                + "' for world '" + worldName + "' (" + worldId + ")");
                    } catch (Exception e) {
                        LOGGER.atSevere().withCause(e)
                                .log("Failed to create global region for world: " + worldName);
                    }
                } else {
                    // This name is the one computed above, not read from the existing region, so
                    // it can differ from that region's actual name.
                    LOGGER.atInfo().log("Global region '" + globalRegionName
                            + "' already exists!");
                }
            }

            LOGGER.atInfo().log("Loaded all plots from existing regions");

            LOGGER.atInfo().log("Global regions creation completed");

        } catch (Exception e) {
            // Catches exceptions thrown outside the per-world try, such as from Universe.get() or
            // the world config lookups, so none escapes the handler.
            LOGGER.atSevere().withCause(e).log("Error creating global regions");
        }
    }

    /**
     * Removes a system by class. It reads the private "registry" field of ComponentRegistryProxy
     * and calls unregisterSystem on the inner ComponentRegistry. Returns true if that returns
     * normally. Any exception prints a stack trace and gives false, for example when the argument
     * is not a ComponentRegistryProxy and Field.get throws IllegalArgumentException.
     */
    public static <ECS_TYPE> boolean unregisterSystem(
            @Nonnull IComponentRegistry<ECS_TYPE> registryProxy,
            @Nonnull Class<? extends ISystem<ECS_TYPE>> systemClass
    ) {
        try {
            // Get the private 'registry' field via reflection
            Field registryField = ComponentRegistryProxy.class.getDeclaredField("registry");
            // Needed because the field is private. If reflective access is denied this throws, and
            // the method returns false.
            registryField.setAccessible(true);

            @SuppressWarnings("unchecked")
            ComponentRegistry<ECS_TYPE> internalRegistry =
                    (ComponentRegistry<ECS_TYPE>) registryField.get(registryProxy);

            // Now call the actual unregister method
            internalRegistry.unregisterSystem(systemClass);

            return true;

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

}
