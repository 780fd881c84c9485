// Stand-in for the game server's API: an entity uses (interacts with) a block.
package com.hypixel.hytale.server.core.event.events.ecs;

import com.hypixel.hytale.component.system.CancellableEcsEvent;
import com.hypixel.hytale.math.vector.Vector3i;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;

public abstract class UseBlockEvent extends CancellableEcsEvent {

    private final Vector3i targetBlock;
    private final BlockType blockType;

    protected UseBlockEvent(Vector3i targetBlock, BlockType blockType) {
        this.targetBlock = targetBlock;
        this.blockType = blockType;
    }

    public Vector3i getTargetBlock() {
        return targetBlock;
    }

    public BlockType getBlockType() {
        return blockType;
    }

    /** Fired before the use takes effect; cancelling it stops the use. */
    public static class Pre extends UseBlockEvent {

        public Pre(Vector3i targetBlock, BlockType blockType) {
            super(targetBlock, blockType);
        }
    }
}
