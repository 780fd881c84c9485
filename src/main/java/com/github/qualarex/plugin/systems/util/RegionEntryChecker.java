package com.github.qualarex.plugin.systems.util;

import com.github.qualarex.plugin.api.RegionAPIFactory;
import com.github.qualarex.plugin.api.util.RegionAPI;
import com.github.qualarex.plugin.flag.RegionFlag;
import com.github.qualarex.plugin.region.AbstractRegion;
import com.github.qualarex.plugin.util.MessageFormatter;
import com.github.qualarex.plugin.util.RegionMessageHelper;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.vector.Transform;
import com.hypixel.hytale.math.vector.Vector3d;
import com.hypixel.hytale.math.vector.Vector3f;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.modules.entity.teleport.Teleport;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.awt.Color;
import java.util.UUID;

/**
 * Handles checking if players can enter regions.
 */
public class RegionEntryChecker {

    /**
     * Checks if the player can enter the region and teleports back if denied.
     *
     * @param playerRef The player reference
     * @param player The player entity
     * @param region The region to check
     * @param store The entity store
     * @param ref The player entity reference
     * @param safePositionManager The safe position manager for teleportation
     */
    public void checkRegionEntry(
            PlayerRef playerRef,
            Player player,
            AbstractRegion region,
            Store<EntityStore> store,
            Ref<EntityStore> ref,
            SafePositionManager safePositionManager
    ) {
        // If this key does not resolve to a flag, entry is never restricted.
        RegionFlag flag = RegionFlag.fromKey("player.entry");
        if (flag == null) {
            return;
        }

        // Check bypass permission
        if (player.hasPermission(flag.getBypassPermission())) {
            return;
        }

        // Null means the flag is unset for this region. Only an explicit false restricts entry.
        Boolean allowEntry = region.getBoolean(flag);

        // If entry is denied, check if player has member/owner permissions via API
        if (allowEntry != null && !allowEntry) {
            // Check if player is owner or member via API
            RegionAPI regionAPI = RegionAPIFactory.getAPI();
            
            // Owners and members bypass entry restrictions
            if (regionAPI.isOwner(region.getName(), playerRef.getUuid())) {
                return; // Allow entry for owners
            }
            
            if (regionAPI.isMember(region.getName(), playerRef.getUuid())) {
                return; // Allow entry for members
            }
            
            // If entry is denied, teleport player back
            handleEntryDenied(playerRef, player, region, store, ref, safePositionManager);
        }
    }

    /**
     * Handles when player entry is denied: sends message and teleports back.
     * Uses the deny message configured in the flag.
     */
    private void handleEntryDenied(
            PlayerRef playerRef,
            Player player,
            AbstractRegion region,
            Store<EntityStore> store,
            Ref<EntityStore> ref,
            SafePositionManager safePositionManager
    ) {
        // Get the custom deny message from the flag, process placeholders/colors with region config
        RegionFlag entryFlag = RegionFlag.fromKey("player.entry");
        String denyMessage = entryFlag != null ? entryFlag.getDenyMessage() : null;
        if (denyMessage == null || denyMessage.trim().isEmpty()) {
            // No message configured: send a default text
            playerRef.sendMessage(MessageFormatter.format("&cYou are not allowed to enter this area."));
        } else {
            // Process placeholders and colors with the region config
            Message message = RegionMessageHelper.processMessage(denyMessage, region);
            // processMessage may return null. In that case the flag's message is formatted without
            // the region's placeholders.
            if (message != null) {
                playerRef.sendMessage(message);
            } else {
                // Fallback to MessageFormatter if RegionMessageHelper returns null
                playerRef.sendMessage(MessageFormatter.format(entryFlag.getDenyMessage()));
            }
        }

        // Teleport player to last safe position or spawn
        teleportToSafePosition(playerRef, player, store, ref, safePositionManager);
    }

    /**
     * Teleports the player to their last safe position or world spawn.
     * Executes the teleport on the world thread.
     */
    private void teleportToSafePosition(
            PlayerRef playerRef,
            Player player,
            Store<EntityStore> store,
            Ref<EntityStore> ref,
            SafePositionManager safePositionManager
    ) {
        // SafePositionManager never records a position inside a region whose entry flag is false,
        // so this points outside any denied region or is null.
        UUID playerId = playerRef.getUuid();
        Transform lastSafePosition = safePositionManager.getLastSafePosition(playerId);

        // Try to teleport to last safe position
        if (lastSafePosition != null) {
            // Execute the teleport on the world thread
            player.getWorld().execute(() -> {
                // lastSafePosition is the clone returned by getLastSafePosition, not the stored
                // list element.
                Vector3d safePos = lastSafePosition.getPosition();
                Transform teleportTransform = new Transform(safePos, lastSafePosition.getRotation());
                store.putComponent(ref, Teleport.getComponentType(), Teleport.createForPlayer(player.getWorld(), teleportTransform));
            });
        } else {
            // Fallback: teleport to world spawn
            player.getWorld().execute(() -> {
                // The spawn point is looked up inside the task, so it is resolved on the world
                // thread.
                Transform spawnPoint = player.getWorld().getWorldConfig().getSpawnProvider().getSpawnPoint(player.getWorld(), playerRef.getUuid());
                if (spawnPoint != null) {
                    // A clone of the spawn point goes into the Teleport component, not the
                    // provider's own Transform.
                    store.putComponent(ref, Teleport.getComponentType(), Teleport.createForPlayer(player.getWorld(), spawnPoint.clone()));
                    Message spawnMessage = Message.raw("You have been teleported to world spawn.")
                            .color(Color.YELLOW);
                    playerRef.sendMessage(spawnMessage);
                } else {
                    // Ultimate fallback: teleport to a fixed location above ground
                    Transform fallbackSpawn = new Transform(
                        new Vector3d(0, 100, 0),
                        new Vector3f(0, 0, 0)
                    );
                    store.putComponent(ref, Teleport.getComponentType(), Teleport.createForPlayer(player.getWorld(), fallbackSpawn));
                    Message fallbackMessage = Message.raw("You have been teleported to a safe location.")
                            .color(Color.YELLOW);
                    playerRef.sendMessage(fallbackMessage);
                }
            });
        }
    }
}
