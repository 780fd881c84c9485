// Stand-in for the game server's API: the server-wide list of entity store systems.
package com.hypixel.hytale.component;

import com.hypixel.hytale.component.system.ISystem;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ComponentRegistry<ECS> {

    private final List<ISystem<ECS>> systems = new CopyOnWriteArrayList<>();

    public void registerSystem(ISystem<ECS> system) {
        if (system == null) {
            throw new IllegalArgumentException("system is null");
        }
        systems.add(system);
    }

    /**
     * Removes every registered system of exactly this class, so it no longer receives events or
     * ticks. Returns whether one was removed.
     */
    public boolean unregisterSystem(Class<? extends ISystem<ECS>> systemClass) {
        return systems.removeIf(system -> system.getClass() == systemClass);
    }

    /** The registered systems, in registration order. */
    public List<ISystem<ECS>> getSystems() {
        return systems;
    }
}
