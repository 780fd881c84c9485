/*
 * Names a 16 by 16 block column within one world; as a record it compares and hashes by all three
 * fields, so it can serve as a map key.
 */
package com.github.qualarex.plugin.util;

import java.util.UUID;

/**
 * Key of the region chunk index: a world and the 16-block chunk column at chunkX, chunkZ.
 */
public record ChunkKey(UUID worldId, int chunkX, int chunkZ) {

    /**
     * Uses the same right shift by 4 as the index, so block -1 lies in chunk -1 and block 17 in
     * chunk 1.
     */
    public static ChunkKey fromBlockPos(UUID worldId, int blockX, int blockZ) {
        return new ChunkKey(worldId, blockX >> 4, blockZ >> 4);
    }
}
