package com.github.qualarex.plugin.hook;

import com.github.qualarex.plugin.RegionManagerPlugin;
import com.github.qualarex.plugin.api.util.RegionAPI;
import com.github.qualarex.plugin.flag.RegionFlag;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.vector.Vector3i;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.asset.type.fluid.Fluid;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.awt.Color;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Central hook for handling fluid registration and access control logic
 */
public class FluidPlacementHook {

    private static final String FLUID_HOOK_KEY = "region_manager_mixin.hook.fluids";
    // Cache of dynamically created flags for fluids
    private static final Map<String, RegionFlag> FLUID_FLAGS_CACHE = new HashMap<>();
    private static RegionAPI regionAPI;
    private static volatile boolean regionAPILoaded = false;

    /**
     * Determines if fluid placement should be blocked at the given position
     */
    public boolean shouldBlockFluidPlacement(Player player, Fluid fluid, Vector3i position) {
        if (!regionAPILoaded || regionAPI == null) return false;

        try {
            // Get player information
            World world = player.getWorld();
            if (world == null) return false;

            Store<EntityStore> store = world.getEntityStore().getStore();
            Ref<EntityStore> ref = player.getReference();
            if (ref == null) return false;

            PlayerRef playerRef = store.getComponent(ref, PlayerRef.getComponentType());
            if (playerRef == null) return false;

            UUID worldUuid = world.getWorldConfig().getUuid();

            // First check specific fluid flag
            RegionFlag specificFluidFlag = getOrCreateFluidFlag(fluid.getId().toLowerCase());
            if (specificFluidFlag != null) {
                boolean isAllowedSpecific = regionAPI.isAllowedAt(
                        worldUuid, position.x, position.y, position.z,
                        specificFluidFlag,
                        playerRef.getUuid()
                );

                // If specific fluid is explicitly blocked, block immediately
                if (!isAllowedSpecific) {
                    // A specific deny wins at once. A specific allow still has to pass the general
                    // fluid flag.
                    return true;
                }
            }

            // Then check general fluid flag
            RegionFlag generalFluidFlag = RegionFlag.fromKey("action.build.fluids");
            // If no general fluid flag is registered, placement passes once the specific check
            // allows it.
            if (generalFluidFlag == null) return false;

            boolean isAllowedGeneral = regionAPI.isAllowedAt(
                    worldUuid, position.x, position.y, position.z,
                    generalFluidFlag,
                    playerRef.getUuid()
            );

            // If general flag blocks, block
            return !isAllowedGeneral;

        } catch (Exception e) {
            RegionManagerPlugin.LOGGER.atSevere().withCause(e).log("Error checking fluid placement: "+ e.getMessage());
            // Errors never block placement. They are logged and the fluid is placed.
            return false; // Graceful degradation
        }
    }

    /**
     * Gets or creates a dynamic flag for a specific fluid type
     */
    private RegionFlag getOrCreateFluidFlag(String fluidId) {
        String flagKey = "action.build.fluids." + fluidId;

        // Check cache first
        if (FLUID_FLAGS_CACHE.containsKey(flagKey)) {
            return FLUID_FLAGS_CACHE.get(flagKey);
        }

        // Check if it already exists in RegionFlag
        RegionFlag existingFlag = RegionFlag.fromKey(flagKey);
        if (existingFlag != null) {
            FLUID_FLAGS_CACHE.put(flagKey, existingFlag);
            return existingFlag;
        }

        // Dynamically create a new flag
        try {
            // On success the new flag is cached, so later calls for this fluid skip registration.
            RegionFlag dynamicFlag = RegionFlag.registerDynamicFluidFlag(fluidId);
            FLUID_FLAGS_CACHE.put(flagKey, dynamicFlag);
            return dynamicFlag;
        } catch (IllegalArgumentException e) {
            // Registration failed; fall back to an already registered flag if there is one
            existingFlag = RegionFlag.fromKey(flagKey);
            if (existingFlag != null) {
                FLUID_FLAGS_CACHE.put(flagKey, existingFlag);
                return existingFlag;
            }
            // With no flag for this fluid, only the general fluid flag decides.
            return null;
        }
    }

    /**
     * Gets the denial message of the general fluid flag
     */
    public Message getDenialMessage() {
        // The general fluid flag's message, or a default text while that flag is not registered.
        RegionFlag fluidsFlag = RegionFlag.fromKey("action.build.fluids");
        return Message.join(
                Message.raw("[RegionManager] ").color(Color.YELLOW),
                Message.raw("» ").color(Color.DARK_GRAY),
                Message.raw(fluidsFlag != null ? fluidsFlag.getDenyMessage() : "You cannot place fluids here.").color(Color.RED)
        );
    }

    /**
     * Initializes the hook and stores it in the system properties
     */
    public static void setup(RegionAPI api) {
        if (System.getProperties().get(HookUtil.HOOK_PLUGIN_ID) != null) {
            regionAPI = api;
            regionAPILoaded = true;
            System.getProperties().put(FLUID_HOOK_KEY, new FluidPlacementHook());
            RegionManagerPlugin.LOGGER.atInfo().log("[FluidPlacementHook] Hook registered.");
        } else {
            RegionManagerPlugin.LOGGER.atInfo().log("[FluidPlacementHook] Hook not registered.");
        }
    }

    /**
     * Cleans up the hook
     */
    public static void shutdown() {
        System.getProperties().remove(FLUID_HOOK_KEY);
        regionAPI = null;
        regionAPILoaded = false;
        RegionManagerPlugin.LOGGER.atInfo().log("[FluidPlacementHook] Hook unregistered");
    }

    /**
     * Checks if the hook is active
     */
    public static boolean isHookActive() {
        return System.getProperties().get(FLUID_HOOK_KEY) != null && regionAPILoaded;
    }
}
