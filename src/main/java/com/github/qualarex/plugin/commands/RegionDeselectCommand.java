/*
 * Handles /region deselect for a player. It resets the stored selection and then removes its
 * on-screen visual. It always replies with a confirmation, even when there was nothing to clear.
 */
package com.github.qualarex.plugin.commands;

import com.github.qualarex.plugin.util.SelectionManager;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.UUID;

import javax.annotation.Nonnull;

public class RegionDeselectCommand extends AbstractPlayerCommand {

    private final SelectionManager selectionManager;

    public RegionDeselectCommand() {
        super("deselect", "Clear region selection");
        this.selectionManager = SelectionManager.getInstance();
    }

    @Override
    protected void execute(@Nonnull CommandContext context,
                           @Nonnull Store<EntityStore> store,
                           @Nonnull Ref<EntityStore> ref,
                           @Nonnull PlayerRef playerRef,
                           @Nonnull World world) {

        UUID playerId = playerRef.getUuid();
        // getOrCreateSelection is used instead of getSelection, so a player with no selection gets
        // an empty one created rather than a null dereference.
        selectionManager.getOrCreateSelection(playerId).clear();

        // The visual is cleared separately because resetting the stored positions does not remove
        // what the player sees.
        SelectionManager.clearSelectionVisual(playerRef);

        playerRef.sendMessage(Message.join(
            Message.raw("[RegionManager] ").color(java.awt.Color.YELLOW),
            Message.raw("Selection cleared.").color(java.awt.Color.GREEN)
        ));
    }
}
