// Stand-in for the game server's API: a notification popup.
package com.hypixel.hytale.protocol.packets.interface_;

import com.hypixel.hytale.protocol.ItemWithAllMetadata;
import com.hypixel.hytale.protocol.Packet;
import com.hypixel.hytale.server.core.Message;

public class Notification implements Packet {

    public Message primary;
    public Message secondary;
    public ItemWithAllMetadata icon;

    public Notification(Message primary, Message secondary, ItemWithAllMetadata icon) {
        this.primary = primary;
        this.secondary = secondary;
        this.icon = icon;
    }
}
