// Stand-in for the game server's API: an entity drops an item (cancellable).
package com.hypixel.hytale.server.core.event.events.ecs;

import com.hypixel.hytale.component.system.CancellableEcsEvent;

public class DropItemEvent extends CancellableEcsEvent {

    private final String itemId;

    public DropItemEvent(String itemId) {
        this.itemId = itemId;
    }

    public String getItemId() {
        return itemId;
    }
}
