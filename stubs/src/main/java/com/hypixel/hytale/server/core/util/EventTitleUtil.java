// Stand-in for the game server's API: shows a title to a player.
package com.hypixel.hytale.server.core.util;

import com.hypixel.hytale.protocol.packets.interface_.ShowEventTitle;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.io.PacketHandler;
import com.hypixel.hytale.server.core.universe.PlayerRef;

public final class EventTitleUtil {

    private EventTitleUtil() {
    }

    /** Printed as {@code [NAME title] TITLE | SUBTITLE}; the timing and icon are not shown. */
    public static void showEventTitleToPlayer(PlayerRef player, Message title, Message subtitle, boolean isMajor,
            String iconId, float duration, float fadeInDuration, float fadeOutDuration) {
        PacketHandler handler = player.getPacketHandler();
        if (handler != null) {
            // isMajor, icon and timings are dropped here; the game server sends them along.
            handler.write(new ShowEventTitle(title, subtitle));
        }
    }
}
