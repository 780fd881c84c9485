// Stand-in for the game server's API: a player's connection; what it sends is printed.
package com.hypixel.hytale.server.core.io;

import com.hypixel.hytale.protocol.Packet;
import com.hypixel.hytale.protocol.packets.interface_.EditorBlocksChange;
import com.hypixel.hytale.protocol.packets.interface_.EditorSelection;
import com.hypixel.hytale.protocol.packets.interface_.Notification;
import com.hypixel.hytale.protocol.packets.interface_.ShowEventTitle;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.universe.Universe;

/**
 * Prints what reaches the player: {@code [NAME] text} for chat, {@code [NAME title] ...},
 * {@code [NAME notification] ...} and {@code [NAME packet] ...}. Nothing is printed once the
 * player has left.
 */
public class PacketHandler {

    private final String playerName;
    private volatile boolean open = true;

    public PacketHandler(String playerName) {
        this.playerName = playerName;
    }

    public void write(Packet packet) {
        if (!open || packet == null) {
            return;
        }
        if (packet instanceof EditorBlocksChange change) {
            EditorSelection s = change.selection;
            if (s == null) {
                print(playerName + " packet", "selection cleared");
            } else {
                print(playerName + " packet", "selection (" + s.minX + ", " + s.minY + ", " + s.minZ + ")-("
                        + s.maxX + ", " + s.maxY + ", " + s.maxZ + ")");
            }
        } else if (packet instanceof ShowEventTitle title) {
            String subtitle = text(title.subtitle);
            print(playerName + " title", text(title.title) + (subtitle.isEmpty() ? "" : " | " + subtitle));
        } else if (packet instanceof Notification notification) {
            String icon = notification.icon == null ? "none" : notification.icon.itemId;
            print(playerName + " notification", text(notification.primary) + " | " + text(notification.secondary)
                    + " (icon " + icon + ")");
        } else {
            print(playerName + " packet", packet.getClass().getSimpleName());
        }
    }

    /** A chat message to the player. */
    public void sendMessage(Message message) {
        if (open) {
            print(playerName, text(message));
        }
    }

    public boolean isOpen() {
        return open;
    }

    public void close() {
        open = false;
    }

    private static String text(Message message) {
        return message == null ? "" : message.toPlainText();
    }

    private static void print(String tag, String text) {
        Universe.get().print(tag, text);
    }
}
