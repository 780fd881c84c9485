// Stand-in for the game server's API: an entity crafts an item (cancellable).
package com.hypixel.hytale.server.core.event.events.ecs;

import com.hypixel.hytale.component.system.CancellableEcsEvent;

public class CraftRecipeEvent extends CancellableEcsEvent {

    private final String itemId;

    public CraftRecipeEvent(String itemId) {
        this.itemId = itemId;
    }

    public String getItemId() {
        return itemId;
    }
}
