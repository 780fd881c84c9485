/*
 * Records the block under the player as the first corner of that player's region selection. The
 * selection lives in the shared SelectionManager singleton, keyed by the player's UUID, and is
 * completed through the same object by the second-corner command. Once both corners are set, the
 * selection is sent to the client as a selection packet along with a bounds summary. While it is
 * still incomplete, any selection visual is cleared.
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

public class RegionPos1Command extends AbstractPlayerCommand {
    /**
     * The shared singleton, so corners set by this command and by pos2 land in the same per-player
     * selection.
     */
    private final SelectionManager selectionManager;

    public RegionPos1Command() {
        super("pos1", "Set first position for region selection");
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

        // Creates a selection on the first use by this UUID. Later calls reuse it, so a second
        // corner set earlier is kept.
        SelectionManager.PlayerSelection selection = selectionManager.getOrCreateSelection(playerRef.getUuid());
        selection.setPosition1(x, y, z);

        assert player != null;
        player.sendMessage(Message.join(
                Message.raw("[RegionManager] ").color(Color.YELLOW),
                Message.raw("First position set to: ").color(Color.GREEN),
                Message.raw(x + ", " + y + ", " + z).color(Color.WHITE)
        ));

        // Checked after the corner is stored, so a second corner set earlier completes the
        // selection now. The packet is only written when getBlockSelection yields a non-null
        // value.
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
            // With only one corner known, the client's selection visual is cleared instead of
            // drawing a partial box.
            SelectionManager.clearSelectionVisual(playerRef);
        }
    }
}
