// Stand-in game server: the console verbs (join, move, break, NAME /command, ...).
package standin;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.system.CancellableEcsEvent;
import com.hypixel.hytale.math.vector.Transform;
import com.hypixel.hytale.math.vector.Vector3d;
import com.hypixel.hytale.math.vector.Vector3f;
import com.hypixel.hytale.math.vector.Vector3i;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.asset.type.fluid.Fluid;
import com.hypixel.hytale.server.core.command.system.CommandManager;
import com.hypixel.hytale.server.core.command.system.CommandSender;
import com.hypixel.hytale.server.core.command.system.ConsoleSender;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.event.events.ecs.BreakBlockEvent;
import com.hypixel.hytale.server.core.event.events.ecs.CraftRecipeEvent;
import com.hypixel.hytale.server.core.event.events.ecs.DropItemEvent;
import com.hypixel.hytale.server.core.event.events.ecs.InteractivelyPickupItemEvent;
import com.hypixel.hytale.server.core.event.events.ecs.PlaceBlockEvent;
import com.hypixel.hytale.server.core.event.events.ecs.UseBlockEvent;
import com.hypixel.hytale.server.core.event.events.player.PlayerChatEvent;
import com.hypixel.hytale.server.core.event.events.player.PlayerDisconnectEvent;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entity.damage.Damage;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Parses console lines on the caller's thread and carries them out on the world thread. Mistakes
 * in a line get a one-line {@code [server] ...} reply.
 */
final class ConsoleVerbs {

    static final String DEFAULT_BLOCK_ID = "Rock_Stone";
    static final String DEFAULT_ITEM_ID = "Ingredient_Stick";
    private static final int MAX_TICKS = 100_000;

    private static final String VERBS = "join, leave, perm, move, tick, NAME /command, /command, chat, break, place,"
            + " use, pickup, drop, craft, spawn, attack, fluid, tool, die, stop";

    private final StandInServer server;
    private final Universe universe;
    /** Spawned non-player entities by id; touched on the world thread only. */
    private final Map<String, Ref<EntityStore>> spawned = new LinkedHashMap<>();

    ConsoleVerbs(StandInServer server, Universe universe) {
        this.server = server;
        this.universe = universe;
    }

    /** Runs one console line (already stripped). */
    void run(String line) {
        if (line.isEmpty() || line.startsWith("#")) {
            return;
        }
        String[] words = line.split("\\s+");
        String verb = words[0];
        try {
            if (verb.startsWith("/")) {
                String commandLine = line.substring(1);
                onWorld(() -> universe.getCommandManager().execute(ConsoleSender.INSTANCE, commandLine));
                return;
            }
            if (words.length >= 2 && words[1].startsWith("/")) {
                String commandLine = line.substring(verb.length()).stripLeading().substring(1);
                onWorld(() -> playerCommand(verb, commandLine));
                return;
            }
            switch (verb) {
                case "join" -> join(words);
                case "leave" -> leave(words);
                case "perm" -> perm(words);
                case "move" -> move(words);
                case "tick" -> tick(words);
                case "chat" -> chat(line, words);
                case "break", "place", "use" -> blockAction(verb, words);
                case "pickup", "drop", "craft" -> itemAction(verb, words);
                case "spawn" -> spawn(words);
                case "attack" -> attack(words);
                case "fluid" -> fluid(words);
                case "tool" -> tool(words);
                case "die" -> die(words);
                default -> say("Unknown verb: " + verb + " (verbs: " + VERBS + ")");
            }
        } catch (LineError e) {
            say(e.getMessage());
        }
    }

    // ---------------------------------------------------------------- verbs

    private void join(String[] words) {
        if (words.length != 2 && words.length != 5) {
            throw new LineError("Usage: join NAME [X Y Z]");
        }
        String name = words[1];
        Vector3d position = words.length == 5 ? position(words, 2) : null;
        // A player joins here from a console line, with no client and no login. On the game
        // server, a player joins by connecting from a client.
        onWorld(() -> {
            if (online(name) != null) {
                say(name + " is already online");
                return;
            }
            World world = universe.getDefaultWorld();
            Vector3d at = position;
            if (at == null) {
                Transform spawn = world.getWorldConfig().getSpawnProvider().getSpawnPoint(world,
                        Universe.playerUuid(name));
                at = spawn.getPosition();
            }
            universe.addPlayer(name, world, new Vector3d(at.x, at.y, at.z));
            say(name + " joined " + world.getName() + " at " + format(at));
        });
    }

    private void leave(String[] words) {
        expect(words, 2, 2, "leave NAME");
        String name = words[1];
        onWorld(() -> {
            PlayerRef playerRef = requireOnline(name);
            universe.getEventBus().dispatch(new PlayerDisconnectEvent(playerRef));
            universe.removePlayer(playerRef.getUuid());
            say(name + " left");
        });
    }

    private void perm(String[] words) {
        expect(words, 3, 3, "perm NAME PERMISSION");
        String name = words[1];
        String permission = words[2];
        onWorld(() -> {
            universe.grantPermission(Universe.playerUuid(name), permission);
            say(name + " was granted " + permission);
        });
    }

    private void move(String[] words) {
        expect(words, 5, 5, "move NAME X Y Z");
        String name = words[1];
        Vector3d position = position(words, 2);
        onWorld(() -> {
            PlayerRef playerRef = requireOnline(name);
            Ref<EntityStore> ref = playerRef.getReference();
            TransformComponent transform = ref.getStore().getComponent(ref, TransformComponent.getComponentType());
            transform.setPosition(position);
            say(name + " moved to " + format(position));
            tickWorlds();
        });
    }

    private void tick(String[] words) {
        expect(words, 1, 2, "tick [N]");
        int count = words.length == 2 ? integer(words[1]) : 1;
        if (count < 1 || count > MAX_TICKS) {
            throw new LineError("Usage: tick [N] (N from 1 to " + MAX_TICKS + ")");
        }
        for (int i = 0; i < count; i++) {
            onWorld(this::tickWorlds);
            server.awaitQuiet();
        }
    }

    private void chat(String line, String[] words) {
        if (words.length < 3) {
            throw new LineError("Usage: chat NAME TEXT");
        }
        String name = words[1];
        String afterVerb = line.substring(words[0].length()).stripLeading();
        String text = afterVerb.substring(name.length()).strip();
        onWorld(() -> {
            PlayerRef sender = requireOnline(name);
            PlayerChatEvent event = universe.getEventBus().dispatch(new PlayerChatEvent(sender, text));
            if (!event.isCancelled()) {
                for (PlayerRef receiver : universe.getPlayers()) {
                    receiver.sendMessage(Message.raw("<" + name + "> " + text));
                }
            }
            say(name, "chat", text, event.isCancelled() ? "cancelled" : "allowed");
        });
    }

    private void blockAction(String verb, String[] words) {
        expect(words, 5, 6, verb + " NAME X Y Z [BLOCK_ID]");
        String name = words[1];
        Vector3i block = blockPosition(words, 2);
        String blockId = words.length == 6 ? words[5] : DEFAULT_BLOCK_ID;
        onWorld(() -> {
            PlayerRef playerRef = requireOnline(name);
            BlockType type = new BlockType(blockId);
            CancellableEcsEvent event = switch (verb) {
                case "break" -> new BreakBlockEvent(block, type);
                case "place" -> new PlaceBlockEvent(block, type);
                default -> new UseBlockEvent.Pre(block, type);
            };
            fire(playerRef.getReference(), event);
            say(name, verb, format(block) + " " + blockId, outcome(event));
        });
    }

    private void itemAction(String verb, String[] words) {
        expect(words, 2, 3, verb + " NAME [ITEM_ID]");
        String name = words[1];
        String itemId = words.length == 3 ? words[2] : DEFAULT_ITEM_ID;
        onWorld(() -> {
            PlayerRef playerRef = requireOnline(name);
            CancellableEcsEvent event = switch (verb) {
                case "pickup" -> new InteractivelyPickupItemEvent(itemId);
                case "drop" -> new DropItemEvent(itemId);
                default -> new CraftRecipeEvent(itemId);
            };
            fire(playerRef.getReference(), event);
            say(name, verb, itemId, outcome(event));
        });
    }

    private void spawn(String[] words) {
        expect(words, 5, 5, "spawn ID X Y Z");
        String id = words[1];
        Vector3d position = position(words, 2);
        onWorld(() -> {
            Ref<EntityStore> existing = spawned.get(id);
            if (existing != null && existing.isValid()) {
                say(id + " already exists");
                return;
            }
            World world = universe.getDefaultWorld();
            Store<EntityStore> store = world.getEntityStore().getStore();
            Ref<EntityStore> ref = store.addEntity();
            store.putComponent(ref, TransformComponent.getComponentType(),
                    new TransformComponent(new Transform(position, new Vector3f(0, 0, 0))));
            spawned.put(id, ref);
            say("spawned " + id + " in " + world.getName() + " at " + format(position));
        });
    }

    private void attack(String[] words) {
        expect(words, 3, 3, "attack ATTACKER TARGET");
        String attacker = words[1];
        String target = words[2];
        onWorld(() -> {
            Ref<EntityStore> attackerRef = entity(attacker);
            Ref<EntityStore> targetRef = entity(target);
            // Every attack here deals a flat 1 damage from the attacker's entity. In the game, the
            // amount depends on the attack.
            Damage damage = new Damage(new Damage.EntitySource(attackerRef), 1f);
            fire(targetRef, damage);
            say(attacker, "attack", target, outcome(damage));
        });
    }

    private void fluid(String[] words) {
        expect(words, 6, 6, "fluid NAME FLUID_ID X Y Z");
        String name = words[1];
        String fluidId = words[2];
        Vector3i block = blockPosition(words, 3);
        onWorld(() -> {
            Player player = player(requireOnline(name));
            boolean blocked = MixinHooks.ask(MixinHooks.FLUIDS, false, "shouldBlockFluidPlacement",
                    new Class<?>[] {Player.class, Fluid.class, Vector3i.class},
                    player, new Fluid(fluidId), new Vector3i(block.x, block.y, block.z));
            if (blocked) {
                sendDenial(MixinHooks.FLUIDS, player);
            }
            say(name, "fluid", fluidId + " " + format(block), blocked ? "cancelled" : "allowed");
        });
    }

    private void tool(String[] words) {
        expect(words, 6, 6, "tool NAME TOOL_ID X Y Z");
        String name = words[1];
        String toolId = words[2];
        Vector3i block = blockPosition(words, 3);
        onWorld(() -> {
            Player player = player(requireOnline(name));
            boolean blocked = MixinHooks.ask(MixinHooks.BUILDER_TOOLS, false, "shouldBlockBuilderToolsAtPosition",
                    new Class<?>[] {Player.class, String.class, int.class, int.class, int.class},
                    player, toolId, block.x, block.y, block.z);
            if (blocked) {
                sendDenial(MixinHooks.BUILDER_TOOLS, player);
            }
            say(name, "tool", toolId + " " + format(block), blocked ? "cancelled" : "allowed");
        });
    }

    private void die(String[] words) {
        expect(words, 2, 2, "die NAME");
        String name = words[1];
        onWorld(() -> {
            PlayerRef playerRef = requireOnline(name);
            Vector3d position = playerRef.getTransform().getPosition();
            Vector3i block = new Vector3i((int) Math.floor(position.x), (int) Math.floor(position.y),
                    (int) Math.floor(position.z));
            UUID worldUuid = playerRef.getWorld().getWorldConfig().getUuid();
            // Nothing dies and no item moves here: the verb only asks the keep-inventory hook and
            // prints its answer. In the game, the player dies and the inventory is either kept or
            // dropped.
            boolean keep = MixinHooks.ask(MixinHooks.KEEP_INVENTORY, false, "shouldKeepInventory",
                    new Class<?>[] {UUID.class, UUID.class, int.class, int.class, int.class},
                    playerRef.getUuid(), worldUuid, block.x, block.y, block.z);
            say(name, "die", format(block), keep ? "inventory kept" : "inventory dropped");
        });
    }

    /** A player types a command: the hook sees the top-level name first. */
    private void playerCommand(String name, String commandLine) {
        PlayerRef playerRef = online(name);
        if (playerRef == null) {
            say(name + " is not online");
            return;
        }
        Player player = player(playerRef);
        List<String> tokens = CommandManager.tokenize(commandLine);
        String label = tokens.isEmpty() ? "" : tokens.getFirst();
        boolean blocked = MixinHooks.ask(MixinHooks.COMMANDS, false, "shouldBlockCommand",
                new Class<?>[] {Player.class, String.class, CommandSender.class}, player, label, player);
        if (blocked) {
            sendDenial(MixinHooks.COMMANDS, player);
            return;
        }
        universe.getCommandManager().execute(player, commandLine);
    }

    // ---------------------------------------------------------------- helpers (world thread)

    private void tickWorlds() {
        for (World world : universe.getWorlds().values()) {
            world.tick();
        }
    }

    private void fire(Ref<EntityStore> ref, Object event) {
        ref.getStore().invoke(ref, event);
    }

    private void sendDenial(String hookKey, Player player) {
        Object denial = MixinHooks.call(hookKey, "getDenialMessage");
        if (denial instanceof Message message) {
            player.sendMessage(message);
        } else if (denial != null) {
            player.sendMessage(Message.raw(String.valueOf(denial)));
        }
    }

    private PlayerRef online(String name) {
        return universe.getPlayer(Universe.playerUuid(name));
    }

    private PlayerRef requireOnline(String name) {
        PlayerRef playerRef = online(name);
        if (playerRef == null) {
            throw new LineError(name + " is not online");
        }
        return playerRef;
    }

    private Player player(PlayerRef playerRef) {
        Ref<EntityStore> ref = playerRef.getReference();
        return ref.getStore().getComponent(ref, Player.getComponentType());
    }

    /** An online player's entity, else a spawned entity that still exists. */
    private Ref<EntityStore> entity(String nameOrId) {
        PlayerRef playerRef = online(nameOrId);
        if (playerRef != null) {
            return playerRef.getReference();
        }
        Ref<EntityStore> ref = spawned.get(nameOrId);
        if (ref != null && ref.isValid()) {
            return ref;
        }
        throw new LineError("No player or entity named " + nameOrId);
    }

    private static String outcome(CancellableEcsEvent event) {
        return event.isCancelled() ? "cancelled" : "allowed";
    }

    // ---------------------------------------------------------------- helpers (parsing, output)

    /** Runs on the world thread and waits; a LineError there becomes a [server] reply. */
    private void onWorld(Runnable action) {
        try {
            server.worldThread().run(() -> {
                try {
                    action.run();
                } catch (LineError e) {
                    say(e.getMessage());
                }
            });
        } catch (RuntimeException | Error e) {
            System.err.println("[SEVERE] [server] console line failed");
            e.printStackTrace();
            say("error: " + e);
        }
    }

    private static void expect(String[] words, int min, int max, String usage) {
        if (words.length < min || words.length > max) {
            throw new LineError("Usage: " + usage);
        }
    }

    private static Vector3d position(String[] words, int from) {
        return new Vector3d(decimal(words[from]), decimal(words[from + 1]), decimal(words[from + 2]));
    }

    private static Vector3i blockPosition(String[] words, int from) {
        return new Vector3i(integer(words[from]), integer(words[from + 1]), integer(words[from + 2]));
    }

    private static int integer(String word) {
        try {
            return Integer.parseInt(word);
        } catch (NumberFormatException e) {
            throw new LineError("Not a whole number: " + word);
        }
    }

    private static double decimal(String word) {
        try {
            double value = Double.parseDouble(word);
            if (Double.isNaN(value) || Double.isInfinite(value)) {
                throw new NumberFormatException();
            }
            return value;
        } catch (NumberFormatException e) {
            throw new LineError("Not a number: " + word);
        }
    }

    private static String format(Vector3d position) {
        return position.x + " " + position.y + " " + position.z;
    }

    private static String format(Vector3i block) {
        return block.x + " " + block.y + " " + block.z;
    }

    private void say(String text) {
        universe.print("server", text);
    }

    /** {@code [ACTOR VERB] DETAILS: OUTCOME}. */
    private void say(String actor, String verb, String details, String outcome) {
        universe.print(actor + " " + verb, details + ": " + outcome);
    }

    /** A mistake in a console line, answered with one [server] line. */
    private static final class LineError extends RuntimeException {

        LineError(String message) {
            super(message, null, false, false);
        }
    }
}
