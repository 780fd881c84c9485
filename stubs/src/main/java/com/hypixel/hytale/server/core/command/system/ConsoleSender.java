// Stand-in for the game server's API: the server console as a command sender; it has every permission.
package com.hypixel.hytale.server.core.command.system;

import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.universe.Universe;

import java.util.UUID;

public final class ConsoleSender implements CommandSender {

    public static final ConsoleSender INSTANCE = new ConsoleSender();

    private static final UUID CONSOLE_UUID = new UUID(0L, 0L);

    private ConsoleSender() {
    }

    @Override
    public UUID getUuid() {
        return CONSOLE_UUID;
    }

    @Override
    public boolean hasPermission(String permission) {
        return true;
    }

    /** Printed as {@code [console] text}. */
    @Override
    public void sendMessage(Message message) {
        Universe.get().print("console", message == null ? "" : message.toPlainText());
    }

    @Override
    public String getDisplayName() {
        return "console";
    }
}
