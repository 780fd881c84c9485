// Stand-in for the game server's API: where players of a world spawn.
package com.hypixel.hytale.server.core.universe.world.spawn;

import com.hypixel.hytale.math.vector.Transform;
import com.hypixel.hytale.server.core.universe.world.World;

import java.util.UUID;

@FunctionalInterface
public interface SpawnProvider {

    Transform getSpawnPoint(World world, UUID playerUuid);
}
