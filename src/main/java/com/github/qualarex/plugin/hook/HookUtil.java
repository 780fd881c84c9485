package com.github.qualarex.plugin.hook;

import com.github.qualarex.plugin.api.util.RegionAPI;

/**
 * Central utility for managing system hooks between the Region Manager plugin,
 * other plugins and Mixins.
 */
public class HookUtil {

    /**
     * The unique plugin identifier used in the system properties.
     */
    public static final String HOOK_PLUGIN_ID = "region_manager_mixin";

    private HookUtil() {
        // Private constructor to prevent instantiation
    }

    /**
     * Initializes and registers the command, fluid, keepInventory and builder tools hooks.
     */
    public static void setup(RegionAPI api) {
        // Each hook checks for the HOOK_PLUGIN_ID property itself, so any of them may stay
        // unregistered.
        CommandExecutionHook.setup(api);
        FluidPlacementHook.setup(api);
        KeepInventoryHook.setup(api);
        BuilderToolsHook.setup(api);
    }

    /**
     * Cleans up and removes the command, fluid, keepInventory and builder tools hooks from the
     * system properties.
     */
    public static void shutdown() {
        // Every hook is shut down without condition. Removing a property that was never set has no
        // effect.
        CommandExecutionHook.shutdown();
        FluidPlacementHook.shutdown();
        KeepInventoryHook.shutdown();
        BuilderToolsHook.shutdown();
    }
}
