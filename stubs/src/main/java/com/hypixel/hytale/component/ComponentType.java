// Stand-in for the game server's API: the key of one component class in a store.
package com.hypixel.hytale.component;

import com.hypixel.hytale.component.query.Query;

/**
 * Identifies a component class. As a {@link Query} it matches the entities that have the component.
 */
public class ComponentType<ECS, T> implements Query<ECS> {

    /** Called after a component of this type is put on an entity. */
    @FunctionalInterface
    public interface PutHandler<ECS, T> {
        void onPut(Store<ECS> store, Ref<ECS> ref, T component);
    }

    private final Class<T> componentClass;
    private final PutHandler<ECS, T> putHandler;

    public ComponentType(Class<T> componentClass) {
        this(componentClass, null);
    }

    public ComponentType(Class<T> componentClass, PutHandler<ECS, T> putHandler) {
        this.componentClass = componentClass;
        this.putHandler = putHandler;
    }

    public Class<T> getComponentClass() {
        return componentClass;
    }

    public PutHandler<ECS, T> getPutHandler() {
        return putHandler;
    }

    @Override
    public boolean test(Store<ECS> store, Ref<ECS> ref) {
        return store.hasComponent(ref, this);
    }

    @Override
    public String toString() {
        return "ComponentType{" + componentClass.getSimpleName() + "}";
    }
}
