// Stand-in for the game server's API: base of the entity events a system may cancel.
package com.hypixel.hytale.component.system;

public abstract class CancellableEcsEvent {

    private volatile boolean cancelled;

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }
}
