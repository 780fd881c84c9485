// Stand-in for the game server's API: the server-wide state (worlds, players, registries, output).
package com.hypixel.hytale.server.core.universe;

import com.hypixel.hytale.component.ComponentRegistry;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.vector.Transform;
import com.hypixel.hytale.math.vector.Vector3d;
import com.hypixel.hytale.math.vector.Vector3f;
import com.hypixel.hytale.server.core.NameMatching;
import com.hypixel.hytale.server.core.command.system.CommandManager;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.event.EventBus;
import com.hypixel.hytale.server.core.io.PacketHandler;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.function.Consumer;

/**
 * One per running server: {@link #reset} replaces it when a new server starts.
 */
public class Universe {

    private static volatile Universe instance;

    private final Consumer<String> output;
    private final Executor worldThread;
    private final Map<String, World> worlds = new LinkedHashMap<>();
    private final Map<UUID, PlayerRef> players = Collections.synchronizedMap(new LinkedHashMap<>());
    private final Map<UUID, Set<String>> permissions = new ConcurrentHashMap<>();
    private final ComponentRegistry<EntityStore> entityStoreRegistry = new ComponentRegistry<>();
    private final EventBus eventBus = new EventBus();
    private final CommandManager commandManager = new CommandManager();

    private Universe(Consumer<String> output, Executor worldThread) {
        this.output = output;
        this.worldThread = worldThread;
    }

    public static Universe get() {
        Universe universe = instance;
        if (universe == null) {
            throw new IllegalStateException("No server is running");
        }
        return universe;
    }

    /**
     * Starts a fresh universe. Output lines go to {@code output}; world tasks go to
     * {@code worldThread}.
     */
    public static synchronized Universe reset(Consumer<String> output, Executor worldThread) {
        instance = new Universe(output, worldThread);
        return instance;
    }

    /** Worlds by name, in creation order. */
    public Map<String, World> getWorlds() {
        return worlds;
    }

    /** The first world, or null before any exists. */
    public World getDefaultWorld() {
        synchronized (worlds) {
            return worlds.isEmpty() ? null : worlds.values().iterator().next();
        }
    }

    /** An online player, or null. */
    public PlayerRef getPlayer(UUID uuid) {
        return uuid == null ? null : players.get(uuid);
    }

    /** An online player, or null. */
    public PlayerRef getPlayerByUsername(String username, NameMatching matching) {
        for (PlayerRef player : getPlayers()) {
            if (matching.matches(player.getUsername(), username)) {
                return player;
            }
        }
        return null;
    }

    /** Online players, in joining order. */
    public List<PlayerRef> getPlayers() {
        synchronized (players) {
            return new ArrayList<>(players.values());
        }
    }

    public World createWorld(String name) {
        synchronized (worlds) {
            if (worlds.containsKey(name)) {
                throw new IllegalArgumentException("World exists: " + name);
            }
            World world = new World(name, worldThread, entityStoreRegistry);
            worlds.put(name, world);
            return world;
        }
    }

    /** Puts a player entity (Player, PlayerRef, TransformComponent) into the world. */
    public PlayerRef addPlayer(String username, World world, Vector3d position) {
        UUID uuid = playerUuid(username);
        if (players.containsKey(uuid)) {
            throw new IllegalStateException(username + " is already online");
        }
        Store<EntityStore> store = world.getEntityStore().getStore();
        Ref<EntityStore> ref = store.addEntity();
        PacketHandler packetHandler = new PacketHandler(username);
        store.putComponent(ref, TransformComponent.getComponentType(),
                new TransformComponent(new Transform(position, new Vector3f(0, 0, 0))));
        store.putComponent(ref, Player.getComponentType(), new Player(username, uuid, world, ref, packetHandler));
        PlayerRef playerRef = new PlayerRef(uuid, username, world, ref, packetHandler);
        store.putComponent(ref, PlayerRef.getComponentType(), playerRef);
        players.put(uuid, playerRef);
        return playerRef;
    }

    /** Takes the player's entity out of its world; its refs turn invalid. */
    public void removePlayer(UUID uuid) {
        PlayerRef playerRef = players.remove(uuid);
        if (playerRef != null) {
            playerRef.getPacketHandler().close();
            playerRef.getReference().getStore().removeEntity(playerRef.getReference());
        }
    }

    public void grantPermission(UUID player, String permission) {
        permissions.computeIfAbsent(player, k -> ConcurrentHashMap.newKeySet()).add(permission);
    }

    /** Exact match on what was granted. */
    public boolean hasPermission(UUID player, String permission) {
        Set<String> granted = permissions.get(player);
        return granted != null && permission != null && granted.contains(permission);
    }

    public ComponentRegistry<EntityStore> getEntityStoreRegistry() {
        return entityStoreRegistry;
    }

    public EventBus getEventBus() {
        return eventBus;
    }

    public CommandManager getCommandManager() {
        return commandManager;
    }

    /** Prints {@code [TAG] line} for each line of the text. */
    public void print(String tag, String text) {
        String[] lines = text == null ? new String[] {""} : text.split("\n", -1);
        int count = lines.length;
        while (count > 1 && lines[count - 1].isEmpty()) {
            count--;
        }
        for (int i = 0; i < count; i++) {
            output.accept("[" + tag + "]" + (lines[i].isEmpty() ? "" : " " + lines[i]));
        }
    }

    public static UUID playerUuid(String username) {
        // A player's UUID here comes from the username alone, so one name always maps to one UUID.
        // On the game server, the UUID comes with the player's account.
        return UUID.nameUUIDFromBytes(("player:" + username).getBytes(StandardCharsets.UTF_8));
    }

    public static UUID worldUuid(String worldName) {
        return UUID.nameUUIDFromBytes(("world:" + worldName).getBytes(StandardCharsets.UTF_8));
    }
}
