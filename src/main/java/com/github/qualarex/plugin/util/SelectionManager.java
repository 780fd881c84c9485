/*
 * Keeps each player's two-corner block selection in memory and drops selections left unused for
 * over an hour. A lazily created singleton owns a concurrent map from player UUID to
 * PlayerSelection and a one-thread scheduler that runs clearOldSelections hourly. PlayerSelection
 * stores the two corners, keeps a BlockSelection spanning them once both are set, and reports
 * bounds as WorldBounds or text. Every change or read through getSelection refreshes its access
 * time. The static helpers send or clear the selection outline on a player's client, and shutdown
 * stops the scheduler and empties the map.
 */
package com.github.qualarex.plugin.util;

import com.github.qualarex.plugin.RegionManagerPlugin;
import com.hypixel.hytale.math.vector.Vector3i;
import com.hypixel.hytale.protocol.packets.interface_.EditorBlocksChange;
import com.hypixel.hytale.server.core.prefab.selection.standard.BlockSelection;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.worldgen.util.bounds.WorldBounds;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import lombok.Getter;

public class SelectionManager {

    /**
     * volatile is needed for the double-checked locking in getInstance, so no thread sees a partly
     * built instance.
     */
    private static volatile SelectionManager instance;
    private final Map<UUID, PlayerSelection> selections;
    private final ScheduledExecutorService cleanupScheduler;

    private SelectionManager() {
        this.selections = new ConcurrentHashMap<>();
        // Creating the first instance starts the cleanup thread, which runs until shutdown is
        // called.
        this.cleanupScheduler = Executors.newScheduledThreadPool(1);
        scheduleCleanup();
    }

    public static SelectionManager getInstance() {
        if (instance == null) {
            synchronized (SelectionManager.class) {
                if (instance == null) {
                    instance = new SelectionManager();
                }
            }
        }
        return instance;
    }
    
    /**
     * An existing selection is returned without refreshing its access time; only a new one starts
     * with the current time.
     */
    public PlayerSelection getOrCreateSelection(UUID playerId) {
        return selections.computeIfAbsent(playerId, k -> new PlayerSelection());
    }

    public PlayerSelection getSelection(UUID playerId) {
        PlayerSelection selection = selections.get(playerId);
        if (selection != null) {
            selection.touch();
        }
        return selection;
    }

    public void removeSelection(UUID playerId) {
        selections.remove(playerId);
    }

    // Drops selections that have not been accessed for over an hour
    public void clearOldSelections() {
        long oneHourAgo = System.currentTimeMillis() - TimeUnit.HOURS.toMillis(1);
        // Cutoff example: at time 7,200,000 ms the cutoff is 3,600,000, so a selection last
        // touched at 3,599,999 is removed.
        selections.entrySet().removeIf(entry -> entry.getValue().getLastAccess() < oneHourAgo);
    }

    private void scheduleCleanup() {
        // The first run comes one hour after creation and then every hour; catching exceptions
        // matters because an uncaught one would stop later runs.
        cleanupScheduler.scheduleAtFixedRate(() -> {
            try {
                clearOldSelections();
            } catch (Exception e) {
                RegionManagerPlugin.LOGGER.at(Level.SEVERE).log("Error cleaning up selections: " + e.getMessage(), e);
            }
        }, 1, 1, TimeUnit.HOURS);
    }

    public void shutdown() {
        cleanupScheduler.shutdown();
        try {
            // Waits up to five seconds for a running cleanup, then interrupts it; the map is
            // cleared in every case.
            if (!cleanupScheduler.awaitTermination(5, TimeUnit.SECONDS)) {
                cleanupScheduler.shutdownNow();
            }
        } catch (InterruptedException e) {
            cleanupScheduler.shutdownNow();
            Thread.currentThread().interrupt();
        }
        selections.clear();
    }

    public static class PlayerSelection {

        private Vector3i pos1;
        private Vector3i pos2;
        /**
         * Milliseconds since epoch, compared against the one-hour cutoff by the cleanup task.
         */
        @Getter private long lastAccess;
        @Getter private BlockSelection blockSelection;

        public PlayerSelection() {
            this.pos1 = null;
            this.pos2 = null;
            this.lastAccess = System.currentTimeMillis();
        }
        
        public void setPosition1(int x, int y, int z) {
            this.pos1 = new Vector3i(x, y, z);
            updateBlockSelection();
            touch();
        }
        
        public void setPosition1(Vector3i position) {
            this.pos1 = position;
            updateBlockSelection();
            touch();
        }
        
        public void setPosition2(int x, int y, int z) {
            this.pos2 = new Vector3i(x, y, z);
            updateBlockSelection();
            touch();
        }
        
        public void setPosition2(Vector3i position) {
            this.pos2 = position;
            updateBlockSelection();
            touch();
        }
        
        /**
         * Does nothing until both corners are set; the same BlockSelection object is reused and
         * its area reset to the ordered corners.
         */
        private void updateBlockSelection() {
            if (hasBothPositions()) {
                if (blockSelection == null) {
                    blockSelection = new BlockSelection();
                }
                Vector3i min = Vector3i.min(pos1, pos2);
                Vector3i max = Vector3i.max(pos1, pos2);
                blockSelection.setSelectionArea(min, max);
            }
        }
        
        public boolean hasBothPositions() {
            return pos1 != null && pos2 != null;
        }
        
        public boolean hasPosition1() {
            return pos1 != null;
        }
        
        public boolean hasPosition2() {
            return pos2 != null;
        }
        
        public Vector3i getPosition1() {
            return pos1;
        }
        
        public Vector3i getPosition2() {
            return pos2;
        }

        public void clear() {
            this.pos1 = null;
            this.pos2 = null;
            this.blockSelection = null;
            touch();
        }

        /**
         * Throws IllegalStateException rather than returning null, so callers should check
         * hasBothPositions first.
         */
        public WorldBounds getWorldBounds() {
            if (!hasBothPositions()) {
                throw new IllegalStateException("Both positions must be set");
            }
            
            Vector3i min = Vector3i.min(pos1, pos2);
            Vector3i max = Vector3i.max(pos1, pos2);
            
            return new WorldBounds(min.x, min.y, min.z, max.x, max.y, max.z);
        }

        public String getBoundsInfo() {
            if (!hasBothPositions()) {
                return "Incomplete selection";
            }
            
            Vector3i min = Vector3i.min(pos1, pos2);
            Vector3i max = Vector3i.max(pos1, pos2);
            // Sizes count both end blocks: corners (5,0,2) and (1,3,2) give min (1,0,2) and max
            // (5,3,2), so 5x4x1 = 20 blocks. The int product can overflow for very large
            // selections.
            int width = max.x - min.x + 1;
            int height = max.y - min.y + 1;
            int length = max.z - min.z + 1;
            int volume = width * height * length;
            
            return String.format("(%d, %d, %d) to (%d, %d, %d) [%dx%dx%d = %d blocks]",
                min.x, min.y, min.z, max.x, max.y, max.z, width, height, length, volume);
        }

        public void touch() {
            this.lastAccess = System.currentTimeMillis();
        }

    }

    /**
     * The corners go in as given, without the min/max ordering PlayerSelection applies.
     */
    public static void sendSelectionVisual(PlayerRef playerRef, int x1, int y1, int z1, int x2, int y2, int z2) {
        BlockSelection selection = new BlockSelection();
        selection.setSelectionArea(new Vector3i(x1, y1, z1), new Vector3i(x2, y2, z2));
        playerRef.getPacketHandler().write(selection.toSelectionPacket());
    }
    
    public static void clearSelectionVisual(PlayerRef playerRef) {
        EditorBlocksChange packet = new EditorBlocksChange();
        // A null selection in an EditorBlocksChange packet is what clears the outline on the
        // client.
        packet.selection = null;
        playerRef.getPacketHandler().write(packet);
    }

}
