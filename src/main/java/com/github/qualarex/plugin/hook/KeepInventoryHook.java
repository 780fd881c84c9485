package com.github.qualarex.plugin.hook;

import com.github.qualarex.plugin.RegionManagerPlugin;
import com.github.qualarex.plugin.api.util.RegionAPI;
import com.github.qualarex.plugin.flag.RegionFlag;

import java.util.UUID;

/**
 * Hook for handling the keepInventory flag logic
 */
public class KeepInventoryHook {

    private static final String DEATH_HOOK_KEY = "region_manager_mixin.hook.keep.inventory";
    private static RegionAPI regionAPI;
    private static volatile boolean regionAPILoaded = false;

    /**
     * Checks if the player should keep inventory at the specified position
     */
    public boolean shouldKeepInventory(UUID playerUuid, UUID worldUuid, int x, int y, int z) {
        // When inactive, this returns false, so the inventory is not kept.
        if (!regionAPILoaded || regionAPI == null) return false;

        try {
            // The flag is looked up on every call rather than cached. A flag registered after
            // setup is still found.
            RegionFlag keepInventoryFlag = RegionFlag.fromKey("player.keepInventory");
            if (keepInventoryFlag == null) return false;

            // An allowed flag at the death position means the inventory is kept, while denied or
            // unset means it is not.
            return regionAPI.isAllowedAt(
                    worldUuid, x, y, z,
                    keepInventoryFlag,
                    playerUuid
            );
        } catch (Exception e) {
            RegionManagerPlugin.LOGGER.atSevere().withCause(e).log("Error checking keepInventory: "+ e.getMessage());
            // An error yields false, so the inventory is not kept.
            return false;
        }
    }

    /**
     * Sets up the hook and stores the API if the mixin system property is present.
     */
    public static void setup(RegionAPI api) {
        // The API is stored only when the HOOK_PLUGIN_ID property exists. Otherwise
        // shouldKeepInventory always returns false.
        if (System.getProperties().get(HookUtil.HOOK_PLUGIN_ID) != null) {
            regionAPI = api;
            regionAPILoaded = true;
            System.getProperties().put(DEATH_HOOK_KEY, new KeepInventoryHook());
            RegionManagerPlugin.LOGGER.atInfo().log("[KeepInventoryHook] Hook registered.");
        } else {
            RegionManagerPlugin.LOGGER.atInfo().log("[KeepInventoryHook] Hook not registered.");
        }
    }

    /**
     * Cleans up the hook and removes it from system properties.
     */
    public static void shutdown() {
        System.getProperties().remove(DEATH_HOOK_KEY);
        regionAPI = null;
        regionAPILoaded = false;
        RegionManagerPlugin.LOGGER.atInfo().log("[KeepInventoryHook] Hook unregistered");
    }


    /**
     * Checks if the hook is active
     */
    public static boolean isHookActive() {
        return System.getProperties().get(DEATH_HOOK_KEY) != null && regionAPILoaded;
    }
}
