// Stand-in for the game server's API: a player sends a chat line (cancellable).
package com.hypixel.hytale.server.core.event.events.player;

import com.hypixel.hytale.server.core.universe.PlayerRef;

public class PlayerChatEvent {

    private final PlayerRef sender;
    private final String content;
    private volatile boolean cancelled;

    public PlayerChatEvent(PlayerRef sender, String content) {
        this.sender = sender;
        this.content = content;
    }

    public PlayerRef getSender() {
        return sender;
    }

    public String getContent() {
        return content;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }
}
