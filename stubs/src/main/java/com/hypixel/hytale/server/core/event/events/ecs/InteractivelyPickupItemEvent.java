// Stand-in for the game server's API: an entity picks up an item (cancellable).
package com.hypixel.hytale.server.core.event.events.ecs;

import com.hypixel.hytale.component.system.CancellableEcsEvent;

public class InteractivelyPickupItemEvent extends CancellableEcsEvent {

    private final String itemId;

    public InteractivelyPickupItemEvent(String itemId) {
        this.itemId = itemId;
    }

    public String getItemId() {
        return itemId;
    }
}
