// Stand-in for the game server's API: a plugin's view of the server's component registry.
package com.hypixel.hytale.component;

import com.hypixel.hytale.component.system.ISystem;

public class ComponentRegistryProxy<ECS> implements IComponentRegistry<ECS> {

    private final ComponentRegistry<ECS> registry;

    public ComponentRegistryProxy(ComponentRegistry<ECS> registry) {
        this.registry = registry;
    }

    @Override
    public void registerSystem(ISystem<ECS> system) {
        registry.registerSystem(system);
    }
}
