// Stand-in for the Paper server API: an event about an open inventory view.
package org.bukkit.event.inventory;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;

public abstract class InventoryEvent {
    protected final InventoryView view;

    protected InventoryEvent(InventoryView view) { this.view = view; }

    /** The top inventory of the view. */
    public Inventory getInventory() { return view.getTopInventory(); }
}
