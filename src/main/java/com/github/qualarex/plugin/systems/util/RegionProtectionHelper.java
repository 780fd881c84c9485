package com.github.qualarex.plugin.systems.util;

import com.github.qualarex.plugin.RegionManager;
import com.github.qualarex.plugin.flag.RegionFlag;
import com.github.qualarex.plugin.region.AbstractRegion;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.entity.entities.Player;

import java.awt.Color;
import java.util.UUID;

/**
 * Helper class for common region protection patterns.
 * Reduces code duplication in event systems.
 */
public class RegionProtectionHelper {

    private RegionProtectionHelper() {
        // Private constructor to prevent instantiation
    }

    /**
     * Checks whether an action is denied at the given position and notifies the player if so.
     * Supports both block and entity coordinates.
     *
     * @param player The player attempting the action
     * @param playerId The player UUID
     * @param worldId The world UUID
     * @param x The X coordinate
     * @param y The Y coordinate
     * @param z The Z coordinate
     * @param flagKey The region flag to check
     * @param defaultDenyMessage The default deny message if region has no custom message
     * @return true if action should be cancelled, false if allowed
     */
    public static boolean checkAndCancelAction(
            Player player,
            UUID playerId,
            UUID worldId,
            int x, int y, int z,
            String flagKey,
            String defaultDenyMessage) {

        // An unknown key returns false, so the action is allowed. Callers act only on true.
        RegionFlag flag = RegionFlag.fromKey(flagKey);
        if (flag == null) {
            return false; // Invalid flag, allow by default
        }

        // Check bypass permission
        String bypassPermission = flag.getBypassPermission();
        // Bypass is checked before the region query, so permitted players skip the lookup.
        if (player.hasPermission(bypassPermission)) {
            return false; // Player has bypass permission
        }

        // Check if action is allowed at this location
        RegionManager manager = RegionManager.getInstance();
        boolean isAllowed = manager.isAllowedAt(worldId, x, y, z, flag, playerId);

        if (!isAllowed) {
            // Get custom deny message from region or use default
            AbstractRegion region = manager.getApplicableRegionAt(worldId, x, y, z);
            // The default is used only when no region applies at the position.
            String denyMessage = defaultDenyMessage;
            if (region != null) {
                denyMessage = region.getDenyMessageForFlag(flag);
            }

            // Send message to player
            player.sendMessage(Message.join(
                Message.raw("[RegionManager] ").color(Color.YELLOW),
                Message.raw("» ").color(Color.DARK_GRAY),
                Message.raw(denyMessage).color(Color.RED)
            ));

            // This only reports the denial after messaging the player. Cancelling the action is
            // left to the caller.
            return true;
        }

        return false; // Action is allowed
    }

}
