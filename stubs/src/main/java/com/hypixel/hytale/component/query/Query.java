// Stand-in for the game server's API: selects the entities a system handles.
package com.hypixel.hytale.component.query;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;

@FunctionalInterface
public interface Query<ECS> {

    boolean test(Store<ECS> store, Ref<ECS> ref);

    static <ECS> Query<ECS> any() {
        return (store, ref) -> true;
    }
}
