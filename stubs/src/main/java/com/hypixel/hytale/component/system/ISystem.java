// Stand-in for the game server's API: a system of an entity store.
package com.hypixel.hytale.component.system;

import com.hypixel.hytale.component.dependency.Dependency;

import java.util.Collections;
import java.util.Set;

public interface ISystem<ECS> {

    default Set<Dependency<ECS>> getDependencies() {
        return Collections.emptySet();
    }
}
