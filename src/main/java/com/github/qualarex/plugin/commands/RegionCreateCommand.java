/*
 * Handles /region create <name> for a player. It turns that player's two-point selection into a
 * new region in the current world. It checks the world UUID, rejects a name that already exists
 * and requires both selection positions, in that order, before calling createRegion. The result
 * arrives asynchronously, and the completion callback reports success or failure to the player.
 * Only after success does it clear both the selection's visual and its stored positions, so a
 * failed attempt keeps the selection for a retry.
 */
package com.github.qualarex.plugin.commands;

import com.github.qualarex.plugin.api.RegionAPIFactory;
import com.github.qualarex.plugin.api.util.RegionAPI;
import com.github.qualarex.plugin.region.AbstractRegion;
import com.github.qualarex.plugin.util.SelectionManager;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgTypes;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import javax.annotation.Nonnull;

public class RegionCreateCommand extends AbstractPlayerCommand {

    private final RequiredArg<String> regionNameArg;
    private final RegionAPI regionAPI;
    private final SelectionManager selectionManager;

    public RegionCreateCommand() {
        super("create", "Create a new region from selection");
        // The API and selection manager are captured once when the command is built, not looked up
        // on each run.
        this.regionAPI = RegionAPIFactory.getAPI();
        this.selectionManager = SelectionManager.getInstance();
        this.regionNameArg = withRequiredArg("name", "Name of the region to create", ArgTypes.STRING);
    }

    @Override
    protected void execute(@Nonnull CommandContext context,
                           @Nonnull Store<EntityStore> store,
                           @Nonnull Ref<EntityStore> ref,
                           @Nonnull PlayerRef playerRef,
                           @Nonnull World world) {

        // The Player component is used only to send chat replies; the player's UUID comes from
        // playerRef.
        Player player = store.getComponent(ref, Player.getComponentType());

        assert player != null;

        String regionName = regionNameArg.get(context);

        UUID worldId = world.getWorldConfig().getUuid();
        // Without a world UUID the region cannot be tied to a world, so creation stops here.
        if (worldId == null) {
            player.sendMessage(Message.raw("Could not determine world ID.")
                .color(java.awt.Color.RED));
            return;
        }

        // This name check runs before any selection checks, so a duplicate name is reported even
        // when the player has no selection.
        if (regionAPI.getRegion(regionName).isPresent()) {
            player.sendMessage(Message.join(
                Message.raw("[RegionManager] ").color(java.awt.Color.YELLOW),
                Message.raw("A region named '").color(java.awt.Color.RED),
                Message.raw(regionName).color(java.awt.Color.WHITE),
                Message.raw("' already exists.").color(java.awt.Color.RED)
            ));
            return;
        }

        UUID playerId = playerRef.getUuid();
        SelectionManager.PlayerSelection selection = selectionManager.getSelection(playerId);

        // A player who never ran pos1 or pos2 has no selection object at all (null), and a player
        // who set only one corner fails hasBothPositions.
        if (selection == null || !selection.hasBothPositions()) {
            player.sendMessage(Message.join(
                Message.raw("[RegionManager] ").color(java.awt.Color.YELLOW),
                Message.raw("You need to set both positions first. Use /region pos1 and /region pos2")
                    .color(java.awt.Color.RED)
            ));
            return;
        }

        // The selection is converted to WorldBounds here, and the region API decides whether those
        // bounds are accepted.
        CompletableFuture<AbstractRegion> future = regionAPI.createRegion(
            regionName,
            worldId,
            selection.getWorldBounds()
        );

        // This callback runs when the future completes, possibly on the thread that completed it,
        // so the command does not wait for creation.
        future.whenComplete((region, error) -> {
            if (error != null) {
                player.sendMessage(Message.join(
                    Message.raw("[RegionManager] ").color(java.awt.Color.YELLOW),
                    Message.raw("Failed to create region: ").color(java.awt.Color.RED),
                    Message.raw(error.getMessage()).color(java.awt.Color.WHITE)
                ));
            } else if (region != null) {
                // The bounds text is read from the same selection object that was captured before
                // the call.
                player.sendMessage(Message.join(
                    Message.raw("[RegionManager] ").color(java.awt.Color.YELLOW),
                    Message.raw("Region '").color(java.awt.Color.GREEN),
                    Message.raw(regionName).color(java.awt.Color.WHITE),
                    Message.raw("' created successfully!").color(java.awt.Color.GREEN),
                    Message.raw("\n" + selection.getBoundsInfo()).color(java.awt.Color.GRAY)
                ));

                // The visual is cleared first, then the stored positions are reset;
                // getOrCreateSelection returns a selection object even if the stored entry is
                // gone.
                SelectionManager.clearSelectionVisual(playerRef);
                selectionManager.getOrCreateSelection(playerId).clear();
            } else {
                // A normal completion with a null region lands here, separate from the exceptional
                // case above.
                player.sendMessage(Message.join(
                    Message.raw("[RegionManager] ").color(java.awt.Color.YELLOW),
                    Message.raw("Failed to create region (unknown error).").color(java.awt.Color.RED)
                ));
            }
        });
    }
}
