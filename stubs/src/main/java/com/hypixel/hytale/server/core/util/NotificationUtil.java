// Stand-in for the game server's API: sends a notification popup to a player.
package com.hypixel.hytale.server.core.util;

import com.hypixel.hytale.protocol.ItemWithAllMetadata;
import com.hypixel.hytale.protocol.packets.interface_.Notification;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.io.PacketHandler;

public final class NotificationUtil {

    private NotificationUtil() {
    }

    /** Printed as {@code [NAME notification] PRIMARY | SECONDARY (icon ID)}. */
    public static void sendNotification(PacketHandler handler, Message primary, Message secondary,
            ItemWithAllMetadata icon) {
        handler.write(new Notification(primary, secondary, icon));
    }
}
