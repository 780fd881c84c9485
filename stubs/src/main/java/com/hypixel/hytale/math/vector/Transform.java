// Stand-in for the game server's API: a position and a rotation.
package com.hypixel.hytale.math.vector;

public class Transform {

    private Vector3d position;
    private Vector3f rotation;

    public Transform(Vector3d position, Vector3f rotation) {
        this.position = position;
        this.rotation = rotation;
    }

    public Vector3d getPosition() {
        return position;
    }

    public void setPosition(Vector3d position) {
        this.position = position;
    }

    public Vector3f getRotation() {
        return rotation;
    }

    public void setRotation(Vector3f rotation) {
        this.rotation = rotation;
    }

    /** A deep copy. */
    @Override
    public Transform clone() {
        Vector3d p = position == null ? null : new Vector3d(position.x, position.y, position.z);
        Vector3f r = rotation == null ? null : new Vector3f(rotation.x, rotation.y, rotation.z);
        return new Transform(p, r);
    }

    @Override
    public String toString() {
        return "Transform{" + position + " / " + rotation + "}";
    }
}
