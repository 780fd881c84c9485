// Stand-in for the game server's API: an inclusive box of block positions.
package com.hypixel.hytale.server.worldgen.util.bounds;

public class WorldBounds {

    private final int lowBoundX;
    private final int lowBoundY;
    private final int lowBoundZ;
    private final int highBoundX;
    private final int highBoundY;
    private final int highBoundZ;

    public WorldBounds(int lowBoundX, int lowBoundY, int lowBoundZ, int highBoundX, int highBoundY, int highBoundZ) {
        this.lowBoundX = lowBoundX;
        this.lowBoundY = lowBoundY;
        this.lowBoundZ = lowBoundZ;
        this.highBoundX = highBoundX;
        this.highBoundY = highBoundY;
        this.highBoundZ = highBoundZ;
    }

    public int getLowBoundX() {
        return lowBoundX;
    }

    public int getLowBoundY() {
        return lowBoundY;
    }

    public int getLowBoundZ() {
        return lowBoundZ;
    }

    public int getHighBoundX() {
        return highBoundX;
    }

    public int getHighBoundY() {
        return highBoundY;
    }

    public int getHighBoundZ() {
        return highBoundZ;
    }

    @Override
    public String toString() {
        return "(" + lowBoundX + ", " + lowBoundY + ", " + lowBoundZ + ")-(" + highBoundX + ", " + highBoundY + ", "
                + highBoundZ + ")";
    }
}
