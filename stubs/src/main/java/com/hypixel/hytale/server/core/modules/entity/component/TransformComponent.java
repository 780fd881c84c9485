// Stand-in for the game server's API: where an entity is.
package com.hypixel.hytale.server.core.modules.entity.component;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.math.vector.Transform;
import com.hypixel.hytale.math.vector.Vector3d;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public class TransformComponent {

    private static final ComponentType<EntityStore, TransformComponent> COMPONENT_TYPE =
            new ComponentType<>(TransformComponent.class);

    private volatile Transform transform;

    public TransformComponent(Transform transform) {
        this.transform = transform;
    }

    public static ComponentType<EntityStore, TransformComponent> getComponentType() {
        return COMPONENT_TYPE;
    }

    public Transform getTransform() {
        return transform;
    }

    public void setTransform(Transform transform) {
        this.transform = transform;
    }

    public Vector3d getPosition() {
        return transform.getPosition();
    }

    public void setPosition(Vector3d position) {
        transform.setPosition(position);
    }
}
