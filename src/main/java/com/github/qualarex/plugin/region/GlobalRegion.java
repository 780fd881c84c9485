/*
 * Represents a region with no geometry: it contains every point, getBounds returns null, and its
 * priority is 0.
 */
package com.github.qualarex.plugin.region;

import com.hypixel.hytale.server.worldgen.util.bounds.WorldBounds;

import java.util.UUID;

public class GlobalRegion extends AbstractRegion {

    public GlobalRegion(String name, UUID worldId) {
        super(name, worldId);
        setPriority(0);
    }

    @Override
    public boolean contains(int x, int y, int z) {
        return true;
    }

    @Override
    public WorldBounds getBounds() {
        return null;
    }

    @Override
    public boolean hasBounds() {
        return false;
    }

    @Override
    public boolean isGlobal() {
        return true;
    }
}
