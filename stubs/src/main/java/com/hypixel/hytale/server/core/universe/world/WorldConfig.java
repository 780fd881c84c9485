// Stand-in for the game server's API: a world's identity and spawn.
package com.hypixel.hytale.server.core.universe.world;

import com.hypixel.hytale.server.core.universe.world.spawn.SpawnProvider;

import java.util.UUID;

public class WorldConfig {

    private final UUID uuid;
    private final String displayName;
    private final SpawnProvider spawnProvider;

    public WorldConfig(UUID uuid, String displayName, SpawnProvider spawnProvider) {
        this.uuid = uuid;
        this.displayName = displayName;
        this.spawnProvider = spawnProvider;
    }

    public UUID getUuid() {
        return uuid;
    }

    public String getDisplayName() {
        return displayName;
    }

    public SpawnProvider getSpawnProvider() {
        return spawnProvider;
    }
}
