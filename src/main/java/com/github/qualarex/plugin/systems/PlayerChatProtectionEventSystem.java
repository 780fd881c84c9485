package com.github.qualarex.plugin.systems;

import com.github.qualarex.plugin.RegionManager;
import com.github.qualarex.plugin.flag.RegionFlag;
import com.github.qualarex.plugin.region.AbstractRegion;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.vector.Transform;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.event.events.player.PlayerChatEvent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.awt.Color;
import java.util.UUID;

/**
 * System that listens for player chat events and cancels them if the chat flag is denied in the region.
 */
public class PlayerChatProtectionEventSystem {

    private PlayerChatProtectionEventSystem() {
        // Private constructor to prevent instantiation
    }

    /**
     * Event handler for player chat events. It checks the player's position against the player chat flag
     * in the region they are interacting with and cancels the event if is not allowed.
     * @param event Player chat event
     */
    public static void onPlayerChat(PlayerChatEvent event) {
        PlayerRef playerRef = event.getSender();
        if (playerRef == null) {
            return;
        }

        // Get player transform and position
        Transform transform = playerRef.getTransform();
        if (transform == null) {
            return;
        }

        // Flooring gives the block the player stands in: x = 3.7 gives 3 and x = -3.7 gives -4. The
        // same coordinates feed both the permission check and the deny-message lookup below.
        int x = (int) Math.floor(transform.getPosition().x);
        int y = (int) Math.floor(transform.getPosition().y);
        int z = (int) Math.floor(transform.getPosition().z);

        UUID worldId = playerRef.getWorldUuid();
        if (worldId == null) {
            return;
        }

        // If this key does not resolve to a flag, chat is never blocked.
        RegionFlag chatFlag = RegionFlag.fromKey("player.chat");
        if (chatFlag == null) {
            return;
        }

        // Check bypass permission
        Store<EntityStore> store = playerRef.getReference().getStore();
        Player player = store.getComponent(playerRef.getReference(), Player.getComponentType());
        // Bypass is checked before the region query, so players with the permission never trigger
        // a region lookup.
        if (player.hasPermission(chatFlag.getBypassPermission())) {
            return;
        }

        RegionManager manager = RegionManager.getInstance();
        boolean canChat = manager.isAllowedAt(worldId, x, y, z, chatFlag, playerRef.getUuid());

        if (!canChat) {
            // Cancel the chat event
            event.setCancelled(true);

            // Get custom deny message from region or use default
            AbstractRegion region = manager.getApplicableRegionAt(worldId, x, y, z);
            // This default is used only when no region applies at the position. Any applicable
            // region supplies its own text through getDenyMessageForFlag.
            String denyMessage = "No puedes chatear en esta área.";
            if (region != null) {
                denyMessage = region.getDenyMessageForFlag(chatFlag);
            }

            playerRef.sendMessage(Message.join(
                Message.raw("[RegionManager] ").color(Color.YELLOW),
                Message.raw("» ").color(Color.DARK_GRAY),
                Message.raw(denyMessage).color(Color.RED)
            ));
        }
    }
}
