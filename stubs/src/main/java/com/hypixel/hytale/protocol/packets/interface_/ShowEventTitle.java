// Stand-in for the game server's API: a title (and subtitle) shown on screen.
package com.hypixel.hytale.protocol.packets.interface_;

import com.hypixel.hytale.protocol.Packet;
import com.hypixel.hytale.server.core.Message;

public class ShowEventTitle implements Packet {

    public Message title;
    public Message subtitle;

    public ShowEventTitle(Message title, Message subtitle) {
        this.title = title;
        this.subtitle = subtitle;
    }
}
