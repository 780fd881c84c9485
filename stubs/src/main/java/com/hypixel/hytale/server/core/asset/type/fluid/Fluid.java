// Stand-in for the game server's API: a fluid type, known only by its id.
package com.hypixel.hytale.server.core.asset.type.fluid;

public class Fluid {

    private final String id;

    public Fluid(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    @Override
    public String toString() {
        return id;
    }
}
