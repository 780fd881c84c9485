// Stand-in for the game server's API: a component that, once put on an entity, moves it.
package com.hypixel.hytale.server.core.modules.entity.teleport;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.vector.Transform;
import com.hypixel.hytale.math.vector.Vector3d;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

/**
 * Putting a Teleport on an entity moves it to the target at once, prints
 * {@code [NAME teleport] x y z} and takes the Teleport off again.
 */
public class Teleport {

    private static final ComponentType<EntityStore, Teleport> COMPONENT_TYPE =
            new ComponentType<>(Teleport.class, Teleport::apply);

    private final World world;
    private final Transform target;

    private Teleport(World world, Transform target) {
        this.world = world;
        this.target = target;
    }

    public static ComponentType<EntityStore, Teleport> getComponentType() {
        return COMPONENT_TYPE;
    }

    public static Teleport createForPlayer(World world, Transform target) {
        return new Teleport(world, target);
    }

    public World getWorld() {
        return world;
    }

    public Transform getTarget() {
        return target;
    }

    private static void apply(Store<EntityStore> store, Ref<EntityStore> ref, Teleport teleport) {
        store.removeComponent(ref, COMPONENT_TYPE);
        TransformComponent transform = store.getComponent(ref, TransformComponent.getComponentType());
        Transform target = teleport.getTarget().clone();
        if (transform == null) {
            store.putComponent(ref, TransformComponent.getComponentType(), new TransformComponent(target));
        } else {
            if (target.getRotation() == null) {
                target.setRotation(transform.getTransform().getRotation());
            }
            transform.setTransform(target);
        }
        PlayerRef playerRef = store.getComponent(ref, PlayerRef.getComponentType());
        String name = playerRef != null ? playerRef.getUsername() : "entity " + ref.getIndex();
        Vector3d p = target.getPosition();
        Universe.get().print(name + " teleport", p.x + " " + p.y + " " + p.z);
    }
}
