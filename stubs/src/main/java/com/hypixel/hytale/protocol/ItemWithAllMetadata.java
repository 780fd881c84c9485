// Stand-in for the game server's API: an item as sent to a client.
package com.hypixel.hytale.protocol;

public class ItemWithAllMetadata {

    public String itemId;
    public int quantity;

    public ItemWithAllMetadata(String itemId, int quantity) {
        this.itemId = itemId;
        this.quantity = quantity;
    }
}
