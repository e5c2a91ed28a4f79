// Stand-in for the Paper server API: what a player has open.
package org.bukkit.inventory;

import org.bukkit.entity.Player;

public record InventoryView(Player player, Inventory topInventory) {
    public Player getPlayer() { return player; }

    public Inventory getTopInventory() { return topInventory; }
}
