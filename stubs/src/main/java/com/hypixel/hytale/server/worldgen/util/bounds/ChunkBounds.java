// Stand-in for the game server's API: an inclusive box of chunk columns.
package com.hypixel.hytale.server.worldgen.util.bounds;

public class ChunkBounds {

    private final int lowBoundX;
    private final int lowBoundZ;
    private final int highBoundX;
    private final int highBoundZ;

    public ChunkBounds(int lowBoundX, int lowBoundZ, int highBoundX, int highBoundZ) {
        this.lowBoundX = lowBoundX;
        this.lowBoundZ = lowBoundZ;
        this.highBoundX = highBoundX;
        this.highBoundZ = highBoundZ;
    }

    public int getLowBoundX() {
        return lowBoundX;
    }

    public int getLowBoundZ() {
        return lowBoundZ;
    }

    public int getHighBoundX() {
        return highBoundX;
    }

    public int getHighBoundZ() {
        return highBoundZ;
    }
}
