// Stand-in for the game server's API: a number of items of one id.
package com.hypixel.hytale.server.core.inventory;

import com.hypixel.hytale.protocol.ItemWithAllMetadata;

public class ItemStack {

    private final String itemId;
    private final int quantity;

    /** The stand-in has no item assets: any non-blank id is accepted. */
    public ItemStack(String itemId, int quantity) {
        if (itemId == null || itemId.isBlank()) {
            throw new IllegalArgumentException("item id is blank");
        }
        if (quantity <= 0) {
            throw new IllegalArgumentException("quantity must be positive: " + quantity);
        }
        this.itemId = itemId;
        this.quantity = quantity;
    }

    public String getItemId() {
        return itemId;
    }

    public int getQuantity() {
        return quantity;
    }

    public ItemWithAllMetadata toPacket() {
        return new ItemWithAllMetadata(itemId, quantity);
    }
}
