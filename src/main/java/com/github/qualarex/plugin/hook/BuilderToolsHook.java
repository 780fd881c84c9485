package com.github.qualarex.plugin.hook;

import com.github.qualarex.plugin.RegionManagerPlugin;
import com.github.qualarex.plugin.api.util.RegionAPI;
import com.github.qualarex.plugin.flag.RegionFlag;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.awt.Color;
import java.util.UUID;

/**
 * Hook for blocking BuilderTools at specific positions.
 * Allows or denies BuilderTools usage at specific coordinates.
 */
public class BuilderToolsHook {

    /**
     * The hook instance is published in System properties under this key, and isHookActive tests
     * for it.
     */
    private static final String BUILDER_TOOLS_HOOK_KEY = "region_manager_mixin.hook.buildertools";
    private static RegionAPI regionAPI;
    /**
     * This flag is volatile, and setup writes regionAPI before setting it true. A thread that
     * reads true therefore also sees the stored API.
     */
    private static volatile boolean regionAPILoaded = false;

    /**
     * Checks if the player should be blocked from using BuilderTools at the specified position.
     *
     * @param player The player attempting to use BuilderTools
     * @param toolType The BuilderTool ID being used
     * @param x The X coordinate where the tool is being used
     * @param y The Y coordinate where the tool is being used
     * @param z The Z coordinate where the tool is being used
     * @return true if the tool should be blocked, false otherwise
     */
    public boolean shouldBlockBuilderToolsAtPosition(Player player, String toolType, int x, int y, int z) {
        // Fails open: when the hook is inactive or a player lookup is missing, the tool is never
        // blocked.
        if (!regionAPILoaded || regionAPI == null || player == null) return false;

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
            UUID playerUuid = playerRef.getUuid();

            // First check specific tool flag (if toolType is available)
            if (toolType != null && !toolType.isEmpty()) {
                // The tool id is lowercased, so "Paint" checks the key "action.build.tools.paint".
                // An unregistered key skips this check.
                String specificToolFlagKey = "action.build.tools." + toolType.toLowerCase();
                RegionFlag specificToolFlag = RegionFlag.fromKey(specificToolFlagKey);

                if (specificToolFlag != null) {
                    boolean isAllowedSpecific = regionAPI.isAllowedAt(
                            worldUuid, x, y, z,
                            specificToolFlag,
                            playerUuid
                    );

                    // If specific tool is explicitly denied, block immediately
                    if (!isAllowedSpecific) {
                        // A specific deny wins at once. A specific allow does not bypass the
                        // general flag below.
                        return true;
                    }
                }
            }

            // Then check general builder tools flag
            RegionFlag generalToolsFlag = RegionFlag.fromKey("action.build.tools");
            // If no general tools flag is registered, everything that passed the specific check is
            // allowed.
            if (generalToolsFlag == null) return false;

            boolean isAllowedGeneral = regionAPI.isAllowedAt(
                    worldUuid, x, y, z,
                    generalToolsFlag,
                    playerUuid
            );

            // If general flag denies, block
            return !isAllowedGeneral;

        } catch (Exception e) {
            RegionManagerPlugin.LOGGER.atSevere().withCause(e).log("Error checking builder tools at position: "+ e.getMessage());
            // Errors never block a tool. They are logged and the action proceeds.
            return false; // Graceful degradation
        }
    }

    /**
     * Gets the denial message configured for BuilderTools.
     *
     * @return A Message object containing formatted denial information
     */
    public Message getDenialMessage() {
        // Used unless the general tools flag defines its own deny message.
        String message = "You cannot use construction tools here.";

        // Use the general tools flag message if one is configured
        RegionFlag toolsFlag = RegionFlag.fromKey("action.build.tools");
        if (toolsFlag != null && toolsFlag.getDenyMessage() != null) {
            message = toolsFlag.getDenyMessage();
        }

        // Create formatted denial message
        return Message.join(
                Message.raw("[RegionManager] ").color(Color.YELLOW),
                Message.raw("» ").color(Color.DARK_GRAY),
                Message.raw(message).color(Color.RED)
        );
    }

    /**
     * Sets up the BuilderToolsHook.
     * Registers the hook only if the mixin system property is present.
     */
    public static void setup(RegionAPI api) {
        // Registration happens only when the HOOK_PLUGIN_ID property already exists. Otherwise the
        // checks keep returning false.
        if (System.getProperties().get(HookUtil.HOOK_PLUGIN_ID) != null) {
            regionAPI = api;
            regionAPILoaded = true;
            System.getProperties().put(BUILDER_TOOLS_HOOK_KEY, new BuilderToolsHook());
            RegionManagerPlugin.LOGGER.atInfo().log("[BuilderToolsHook] Hook registered.");
        } else {
            RegionManagerPlugin.LOGGER.atInfo().log("[BuilderToolsHook] Hook not registered.");
        }
    }

    /**
     * Cleans up the hook and removes it from system properties.
     */
    public static void shutdown() {
        // The property is removed first. Callers that still hold the instance then hit the
        // regionAPILoaded and null guards instead.
        System.getProperties().remove(BUILDER_TOOLS_HOOK_KEY);
        regionAPI = null;
        regionAPILoaded = false;
        RegionManagerPlugin.LOGGER.atInfo().log("[BuilderToolsHook] Hook unregistered");
    }

    /**
     * Checks if the BuilderTools hook is active and ready to use.
     *
     * @return true if the hook is active, false otherwise
     */
    public static boolean isHookActive() {
        return System.getProperties().get(BUILDER_TOOLS_HOOK_KEY) != null && regionAPILoaded;
    }
}
