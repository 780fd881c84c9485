/*
 * Defines a box-shaped region with inclusive integer corners that reports itself as bounded and
 * non-global, and sets its priority to 1, one above GlobalRegion's 0. It adds its corners to the
 * inherited JSON and can list the 16-block chunk columns its X and Z span covers.
 */
package com.github.qualarex.plugin.region;

import com.google.gson.JsonObject;
import com.hypixel.hytale.server.worldgen.util.bounds.ChunkBounds;
import com.hypixel.hytale.server.worldgen.util.bounds.WorldBounds;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class BoundedRegion extends AbstractRegion {

    private final WorldBounds bounds;

    public BoundedRegion(String name, UUID worldId, WorldBounds bounds) {
        super(name, worldId);
        // This constructor stores the given WorldBounds without calling validateBounds.
        this.bounds = bounds;
        setPriority(1);
    }

    public BoundedRegion(String name, UUID worldId, int x1, int y1, int z1, int x2, int y2, int z2) {
        super(name, worldId);
        // Corners may come in any order: (10,0,5) and (2,64,-3) become low (2,0,-3) and high
        // (10,64,5).
        validateBounds(x1, y1, z1, x2, y2, z2);

        this.bounds = new WorldBounds(
                Math.min(x1, x2), Math.min(y1, y2), Math.min(z1, z2),
                Math.max(x1, x2), Math.max(y1, y2), Math.max(z1, z2)
        );
        setPriority(1);
    }

    private void validateBounds(int x1, int y1, int z1, int x2, int y2, int z2) {
        // A difference of exactly 10000 passes, giving 10001 blocks on that axis. Flat or
        // line-shaped boxes pass; only two identical corners are rejected.
        if (Math.abs(x1 - x2) > 10000 ||
                Math.abs(y1 - y2) > 10000 ||
                Math.abs(z1 - z2) > 10000) {
            throw new IllegalArgumentException("Region bounds are too large (max 10000 blocks)");
        }

        if (x1 == x2 && y1 == y2 && z1 == z2) {
            throw new IllegalArgumentException("Region cannot be a single point");
        }
    }

    @Override
    public boolean contains(int x, int y, int z) {
        // Both ends are inclusive on every axis.
        return x >= bounds.getLowBoundX() && x <= bounds.getHighBoundX() &&
                y >= bounds.getLowBoundY() && y <= bounds.getHighBoundY() &&
                z >= bounds.getLowBoundZ() && z <= bounds.getHighBoundZ();
    }

    @Override
    public WorldBounds getBounds() {
        return bounds;
    }

    @Override
    public boolean hasBounds() {
        return true;
    }

    @Override
    public boolean isGlobal() {
        return false;
    }

    @Override
    public JsonObject toJson() {
        JsonObject json = super.toJson(); // Методът вече добавя owners/members

        JsonObject boundsJson = new JsonObject();
        boundsJson.addProperty("minX", bounds.getLowBoundX());
        boundsJson.addProperty("minY", bounds.getLowBoundY());
        boundsJson.addProperty("minZ", bounds.getLowBoundZ());
        boundsJson.addProperty("maxX", bounds.getHighBoundX());
        boundsJson.addProperty("maxY", bounds.getHighBoundY());
        boundsJson.addProperty("maxZ", bounds.getHighBoundZ());
        json.add("bounds", boundsJson);

        // owners и members се добавят от super.toJson()
        return json;
    }

    public List<ChunkBounds> getIntersectingChunks() {
        List<ChunkBounds> chunks = new ArrayList<>();

        // Shifting right by 4 floors the division by 16 even for negatives, so x from -5 to 20
        // gives chunks -1 to 1. Y is ignored, and each chunk column becomes its own one-chunk
        // ChunkBounds.
        int minChunkX = bounds.getLowBoundX() >> 4;
        int maxChunkX = bounds.getHighBoundX() >> 4;
        int minChunkZ = bounds.getLowBoundZ() >> 4;
        int maxChunkZ = bounds.getHighBoundZ() >> 4;

        for (int cx = minChunkX; cx <= maxChunkX; cx++) {
            for (int cz = minChunkZ; cz <= maxChunkZ; cz++) {
                chunks.add(new ChunkBounds(cx, cz, cx, cz));
            }
        }

        return chunks;
    }

    public ChunkBounds getBoundingChunks() {
        // Covers the same chunk range as getIntersectingChunks, as one box.
        return new ChunkBounds(
                bounds.getLowBoundX() >> 4,
                bounds.getLowBoundZ() >> 4,
                bounds.getHighBoundX() >> 4,
                bounds.getHighBoundZ() >> 4
        );
    }
}
