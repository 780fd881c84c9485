// Stand-in for the game server's API: where a plugin registers its entity store systems.
package com.hypixel.hytale.component;

import com.hypixel.hytale.component.system.ISystem;

public interface IComponentRegistry<ECS> {

    void registerSystem(ISystem<ECS> system);
}
