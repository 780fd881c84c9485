/*
 * Immutable snapshot of region counts, split into global and bounded regions.
 */
package com.github.qualarex.plugin.api.util;

public record RegionStats(
    int totalRegions,
    int globalRegions,
    int boundedRegions
) {
    /**
     * Returns exactly totalRegions; it applies no separate activity filter.
     */
    public int getActiveRegions() {
        return totalRegions;
    }

    @Override
    public String toString() {
        return String.format("RegionStats{total=%d, global=%d, bounded=%d}",
            totalRegions, globalRegions, boundedRegions);
    }
}
