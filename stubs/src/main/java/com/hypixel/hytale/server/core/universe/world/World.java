// Stand-in for the game server's API: a world with its entity store; its tasks run on the world thread.
package com.hypixel.hytale.server.core.universe.world;

import com.hypixel.hytale.component.ComponentRegistry;
import com.hypixel.hytale.math.vector.Transform;
import com.hypixel.hytale.math.vector.Vector3d;
import com.hypixel.hytale.math.vector.Vector3f;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicLong;

public class World implements Executor {

    /** Seconds per tick handed to ticking systems. */
    public static final float TICK_SECONDS = 1f / 20f;

    private final String name;
    private final WorldConfig worldConfig;
    private final EntityStore entityStore;
    private final Executor worldThread;
    private final AtomicLong tick = new AtomicLong();

    public World(String name, Executor worldThread, ComponentRegistry<EntityStore> registry) {
        this.name = name;
        this.worldThread = worldThread;
        this.worldConfig = new WorldConfig(Universe.worldUuid(name), name,
                (world, playerUuid) -> new Transform(new Vector3d(0, 64, 0), new Vector3f(0, 0, 0)));
        this.entityStore = new EntityStore(this, registry);
    }

    public String getName() {
        return name;
    }

    public WorldConfig getWorldConfig() {
        return worldConfig;
    }

    public EntityStore getEntityStore() {
        return entityStore;
    }

    /** Ticks run so far. */
    public long getTick() {
        return tick.get();
    }

    /** Queues the task; it runs later on the world thread. */
    @Override
    public void execute(Runnable task) {
        worldThread.execute(task);
    }

    /** One tick of every ticking system; call on the world thread. */
    public void tick() {
        tick.incrementAndGet();
        entityStore.getStore().tick(TICK_SECONDS);
    }

    @Override
    public String toString() {
        return "World{" + name + "}";
    }
}
