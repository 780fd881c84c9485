package com.github.qualarex.plugin.systems.util;

import com.github.qualarex.plugin.region.AbstractRegion;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Tracks the last known region for each player to detect transitions.
 */
public class PreviousRegionTracker {

    /**
     * Only the name is kept, so on exit the region is looked up again by name. If it has been
     * removed meanwhile, the exit uses the plain fallback message.
     */
    public record PreviousRegion(String regionName) {}

    /**
     * ConcurrentHashMap rejects null values, so "outside all regions" is stored as a missing entry
     * rather than null.
     */
    private final Map<UUID, PreviousRegion> playerPreviousRegions = new ConcurrentHashMap<>();

    /**
     * Gets the last known region for a player.
     *
     * @param playerId The player UUID
     * @return The previous region, or null if not tracked
     */
    public PreviousRegion getPreviousRegion(UUID playerId) {
        return playerPreviousRegions.get(playerId);
    }

    /**
     * Updates the last known region for a player.
     *
     * @param playerId The player UUID
     * @param currentRegion The current region, or null if not in any region
     */
    public void updatePlayerRegion(UUID playerId, AbstractRegion currentRegion) {
        String regionName = currentRegion != null ? currentRegion.getName() : null;

        // A missing entry reads back as null, the same as an untracked player.
        if (regionName != null) {
            playerPreviousRegions.put(playerId, new PreviousRegion(regionName));
        } else {
            playerPreviousRegions.remove(playerId);
        }
    }

    /**
     * Removes a player from tracking (called when player disconnects).
     *
     * @param playerId The player UUID to remove
     */
    public void removePlayer(UUID playerId) {
        playerPreviousRegions.remove(playerId);
    }
}
