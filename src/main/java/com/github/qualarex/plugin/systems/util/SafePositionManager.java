package com.github.qualarex.plugin.systems.util;

import com.github.qualarex.plugin.flag.RegionFlag;
import com.github.qualarex.plugin.region.AbstractRegion;
import com.hypixel.hytale.math.vector.Transform;
import com.hypixel.hytale.math.vector.Vector3d;
import com.hypixel.hytale.server.core.universe.PlayerRef;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Manages the last safe position for each player.
 */
public class SafePositionManager {

    /**
     * Each list holds at most 3 transforms, oldest first, and only the newest is ever read.
     */
    private final Map<UUID, List<Transform>> playerLastSafePositions = new ConcurrentHashMap<>();

    /**
     * Updates the last safe position for a player if they can enter the current region.
     * Stores the current position as a safe position if it's valid.
     *
     * @param playerRef The player reference
     * @param currentTransform The current player transform
     * @param currentRegion The current region (or null if not in any region)
     */
    public void updateSafePosition(PlayerRef playerRef, Transform currentTransform, AbstractRegion currentRegion) {
        UUID playerId = playerRef.getUuid();

        // Only update safe position if player can enter the region or region is null
        Boolean allow = currentRegion == null ? null : currentRegion.getBoolean(RegionFlag.fromKey("player.entry"));
        // A null flag value (unset, or no region) counts as allowed, and only an explicit false
        // skips recording. Owner and member status is not considered here.
        boolean isInValidRegion = allow == null || allow;
        if (!isInValidRegion) {
            return;
        }

        // Store the current position as a safe position
        List<Transform> safePositions = playerLastSafePositions.computeIfAbsent(playerId, k -> new LinkedList<>());
        if (safePositions.isEmpty()) {
            // Stores a clone rather than the player's live Transform.
            safePositions.add(currentTransform.clone());
        } else {
            Transform lastPos = safePositions.getLast();
            Vector3d lastVec = lastPos.getPosition();
            Vector3d currentVec = currentTransform.getPosition();
            double dx = lastVec.x - currentVec.x;
            double dy = lastVec.y - currentVec.y;
            double dz = lastVec.z - currentVec.z;
            // A point is added only after moving more than 1.5 blocks from the newest one. For
            // example, (0,64,0) to (1,64,1) is about 1.41 and is skipped, while (0,64,0) to
            // (2,64,0) is 2.0 and is stored.
            if (Math.sqrt(dx*dx + dy*dy + dz*dz) > 1.5) {
                safePositions.add(currentTransform.clone());
                // Adding a fourth entry drops the oldest, keeping the list at 3.
                if (safePositions.size() > 3) {
                    safePositions.removeFirst();
                }
            }
        }
    }

    /**
     * Gets the last known safe position for a player.
     *
     * @param playerId The player UUID
     * @return The last safe position, or null if not tracked
     */
    public Transform getLastSafePosition(UUID playerId) {
        List<Transform> safePositions = playerLastSafePositions.get(playerId);
        // Returns a clone, so callers cannot change the stored entry.
        return safePositions == null || safePositions.isEmpty() ? null : safePositions.getLast().clone();
    }

    /**
     * Removes a player from tracking (called when player disconnects).
     *
     * @param playerId The player UUID to remove
     */
    public void removePlayer(UUID playerId) {
        playerLastSafePositions.remove(playerId);
    }
}
