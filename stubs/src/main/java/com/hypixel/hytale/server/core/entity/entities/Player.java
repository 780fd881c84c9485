// Stand-in for the game server's API: the player component of an entity, also a command sender.
package com.hypixel.hytale.server.core.entity.entities;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.CommandSender;
import com.hypixel.hytale.server.core.inventory.Inventory;
import com.hypixel.hytale.server.core.io.PacketHandler;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.UUID;

public class Player implements CommandSender {

    private static final ComponentType<EntityStore, Player> COMPONENT_TYPE = new ComponentType<>(Player.class);

    private final String name;
    private final UUID uuid;
    private final World world;
    private final Ref<EntityStore> reference;
    private final PacketHandler packetHandler;
    private final Inventory inventory = new Inventory();

    public Player(String name, UUID uuid, World world, Ref<EntityStore> reference, PacketHandler packetHandler) {
        this.name = name;
        this.uuid = uuid;
        this.world = world;
        this.reference = reference;
        this.packetHandler = packetHandler;
    }

    public static ComponentType<EntityStore, Player> getComponentType() {
        return COMPONENT_TYPE;
    }

    public World getWorld() {
        return world;
    }

    public Ref<EntityStore> getReference() {
        return reference;
    }

    public Inventory getInventory() {
        return inventory;
    }

    @Override
    public UUID getUuid() {
        return uuid;
    }

    @Override
    public String getDisplayName() {
        return name;
    }

    /** Exact match on the permissions granted to this player. */
    @Override
    public boolean hasPermission(String permission) {
        return Universe.get().hasPermission(uuid, permission);
    }

    /** Printed as {@code [NAME] text}. */
    @Override
    public void sendMessage(Message message) {
        packetHandler.sendMessage(message);
    }

    @Override
    public String toString() {
        return "Player{" + name + "}";
    }
}
