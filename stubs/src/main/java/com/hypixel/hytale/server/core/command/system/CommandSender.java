// Stand-in for the game server's API: who typed a command (a player or the console).
package com.hypixel.hytale.server.core.command.system;

import com.hypixel.hytale.server.core.Message;

import java.util.UUID;

public interface CommandSender {

    UUID getUuid();

    boolean hasPermission(String permission);

    void sendMessage(Message message);

    String getDisplayName();
}
