// Stand-in for the game server's API: a block position.
package com.hypixel.hytale.math.vector;

public class Vector3i {

    public int x;
    public int y;
    public int z;

    public Vector3i() {
    }

    public Vector3i(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getZ() {
        return z;
    }

    /** Component-wise minimum. */
    public static Vector3i min(Vector3i a, Vector3i b) {
        return new Vector3i(Math.min(a.x, b.x), Math.min(a.y, b.y), Math.min(a.z, b.z));
    }

    /** Component-wise maximum. */
    public static Vector3i max(Vector3i a, Vector3i b) {
        return new Vector3i(Math.max(a.x, b.x), Math.max(a.y, b.y), Math.max(a.z, b.z));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Vector3i v && x == v.x && y == v.y && z == v.z;
    }

    @Override
    public int hashCode() {
        return (x * 31 + y) * 31 + z;
    }

    @Override
    public String toString() {
        return x + " " + y + " " + z;
    }
}
