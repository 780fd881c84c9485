// Stand-in for the game server's API: a player's items (the stand-in keeps none).
package com.hypixel.hytale.server.core.inventory;

import java.util.ArrayList;
import java.util.List;

public class Inventory {

    private final List<ItemStack> items = new ArrayList<>();

    public List<ItemStack> getItems() {
        return items;
    }
}
