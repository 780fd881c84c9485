// Stand-in for the game server's API: a block type, known only by its id.
package com.hypixel.hytale.server.core.asset.type.blocktype.config;

public class BlockType {

    private final String id;

    public BlockType(String id) {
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
