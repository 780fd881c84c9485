// Stand-in for the game server's API: a command only a player may run, given the player's entity.
package com.hypixel.hytale.server.core.command.system.basecommands;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.command.system.AbstractCommand;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public abstract class AbstractPlayerCommand extends AbstractCommand {

    protected AbstractPlayerCommand(String name, String description) {
        super(name, description);
    }

    protected abstract void execute(CommandContext context, Store<EntityStore> store, Ref<EntityStore> ref,
            PlayerRef playerRef, World world);

    @Override
    protected boolean requiresPlayer() {
        return true;
    }

    @Override
    protected void perform(CommandContext context) {
        Player player = context.senderAs(Player.class);
        World world = player.getWorld();
        Ref<EntityStore> ref = player.getReference();
        Store<EntityStore> store = world.getEntityStore().getStore();
        PlayerRef playerRef = store.getComponent(ref, PlayerRef.getComponentType());
        execute(context, store, ref, playerRef, world);
    }
}
