/*
 * Records the block under the player as the second corner of that player's region selection. It
 * uses the same per-UUID selection in the shared SelectionManager as the first-corner command, so
 * either command can complete it. Once both corners exist, the selection is sent to the client as
 * a selection packet and its bounds are printed. Otherwise any selection visual is cleared.
 */
package com.github.qualarex.plugin.commands;

import com.github.qualarex.plugin.util.SelectionManager;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.vector.Transform;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.prefab.selection.standard.BlockSelection;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.awt.Color;

import javax.annotation.Nonnull;

public class RegionPos2Command extends AbstractPlayerCommand {
    /**
     * The same singleton that pos1 uses, so both commands read and write one selection per player.
     */
    private final SelectionManager selectionManager;

    public RegionPos2Command() {
        super("pos2", "Set second position for region selection");
        this.selectionManager = SelectionManager.getInstance();
    }

    @Override
    protected void execute(@Nonnull CommandContext context,
                           @Nonnull Store<EntityStore> store,
                           @Nonnull Ref<EntityStore> ref,
                           @Nonnull PlayerRef playerRef,
                           @Nonnull World world) {

        Player player = store.getComponent(ref, Player.getComponentType());
        Transform transform = playerRef.getTransform();

        // Flooring gives the block the player stands in: 3.7 gives 3, and -3.7 gives -4.
        int x = (int) Math.floor(transform.getPosition().x);
        int y = (int) Math.floor(transform.getPosition().y);
        int z = (int) Math.floor(transform.getPosition().z);

        // Reuses an existing selection for this UUID, or creates one, so a first corner set
        // earlier survives this call.
        SelectionManager.PlayerSelection selection = selectionManager.getOrCreateSelection(playerRef.getUuid());
        selection.setPosition2(x, y, z);

        assert player != null;
        player.sendMessage(Message.join(
                Message.raw("[RegionManager] ").color(Color.YELLOW),
                Message.raw("Second position set to: ").color(Color.GREEN),
                Message.raw(x + ", " + y + ", " + z).color(Color.WHITE)
        ));

        // Evaluated after the second corner is stored, so running pos1 then pos2, in either order,
        // completes the selection here. The packet is only written when getBlockSelection yields a
        // non-null value.
        if(selection.hasBothPositions()) {
            BlockSelection blockSelection = selection.getBlockSelection();
            if (blockSelection != null) {
                playerRef
                        .getPacketHandler()
                        .write(blockSelection.toSelectionPacket());

                player.sendMessage(Message.join(
                        Message.raw("[RegionManager] ").color(Color.YELLOW),
                        Message.raw("Selection complete: ").color(Color.GREEN),
                        Message.raw(selection.getBoundsInfo()).color(Color.WHITE)
                ));
            }
        }else{
            // With only this corner set, the client's selection visual is cleared rather than
            // showing an incomplete box.
            SelectionManager.clearSelectionVisual(playerRef);
        }
    }
}
