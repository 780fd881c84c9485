// Stand-in for the game server's API: a box of blocks a builder has selected.
package com.hypixel.hytale.server.core.prefab.selection.standard;

import com.hypixel.hytale.math.vector.Vector3i;
import com.hypixel.hytale.protocol.packets.interface_.EditorBlocksChange;
import com.hypixel.hytale.protocol.packets.interface_.EditorSelection;

public class BlockSelection {

    private Vector3i min;
    private Vector3i max;

    public BlockSelection() {
    }

    /** The corners are kept as given. */
    public void setSelectionArea(Vector3i min, Vector3i max) {
        this.min = new Vector3i(min.x, min.y, min.z);
        this.max = new Vector3i(max.x, max.y, max.z);
    }

    public Vector3i getSelectionMin() {
        return min;
    }

    public Vector3i getSelectionMax() {
        return max;
    }

    /** The packet that shows this selection (or clears it, when no area is set). */
    public EditorBlocksChange toSelectionPacket() {
        EditorBlocksChange packet = new EditorBlocksChange();
        if (min != null && max != null) {
            packet.selection = new EditorSelection(min.x, min.y, min.z, max.x, max.y, max.z);
        }
        return packet;
    }
}
