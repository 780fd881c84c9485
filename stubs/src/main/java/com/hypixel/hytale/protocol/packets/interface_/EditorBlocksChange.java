// Stand-in for the game server's API: shows (or, with a null selection, clears) a selection box.
package com.hypixel.hytale.protocol.packets.interface_;

import com.hypixel.hytale.protocol.Packet;

public class EditorBlocksChange implements Packet {

    public EditorSelection selection;

    public EditorBlocksChange() {
    }
}
