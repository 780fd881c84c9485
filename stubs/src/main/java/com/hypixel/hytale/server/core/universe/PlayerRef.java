// Stand-in for the game server's API: the component of a connected player's entity.
package com.hypixel.hytale.server.core.universe;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.math.vector.Transform;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.io.PacketHandler;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.UUID;

public class PlayerRef {

    private static final ComponentType<EntityStore, PlayerRef> COMPONENT_TYPE = new ComponentType<>(PlayerRef.class);

    private final UUID uuid;
    private final String username;
    private final World world;
    private final Ref<EntityStore> reference;
    private final PacketHandler packetHandler;

    public PlayerRef(UUID uuid, String username, World world, Ref<EntityStore> reference, PacketHandler packetHandler) {
        this.uuid = uuid;
        this.username = username;
        this.world = world;
        this.reference = reference;
        this.packetHandler = packetHandler;
    }

    public static ComponentType<EntityStore, PlayerRef> getComponentType() {
        return COMPONENT_TYPE;
    }

    public UUID getUuid() {
        return uuid;
    }

    public String getUsername() {
        return username;
    }

    public Ref<EntityStore> getReference() {
        return reference;
    }

    public World getWorld() {
        return world;
    }

    /** The world the player is in, or null once the player has left. */
    public UUID getWorldUuid() {
        return reference.isValid() ? world.getWorldConfig().getUuid() : null;
    }

    /** The player's live transform, or null once the player has left. */
    public Transform getTransform() {
        TransformComponent transform = reference.getStore().getComponent(reference,
                TransformComponent.getComponentType());
        return transform == null ? null : transform.getTransform();
    }

    public PacketHandler getPacketHandler() {
        return packetHandler;
    }

    /** Printed as {@code [NAME] text}. */
    public void sendMessage(Message message) {
        packetHandler.sendMessage(message);
    }

    @Override
    public String toString() {
        return "PlayerRef{" + username + "}";
    }
}
