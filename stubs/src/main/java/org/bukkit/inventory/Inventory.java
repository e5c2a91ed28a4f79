// Stand-in for the Paper server API: a chest inventory. Changes are shown to everyone viewing it.
package org.bukkit.inventory;

import java.util.ArrayList;
import java.util.List;
import java.util.StringJoiner;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.entity.Player;

public class Inventory {
    private final InventoryHolder holder;
    private final ItemStack[] items;
    private final Component title;
    private final List<Player> viewers = new ArrayList<>();

    public Inventory(InventoryHolder holder, int size, Component title) {
        this.holder = holder;
        this.items = new ItemStack[size];
        this.title = title;
    }

    public InventoryHolder getHolder() { return holder; }

    public int getSize() { return items.length; }

    public List<Player> getViewers() { return viewers; }

    public String title() { return PlainTextComponentSerializer.plainText().serialize(title); }

    public ItemStack getItem(int slot) { return items[slot]; }

    public void setItem(int slot, ItemStack item) {
        items[slot] = item;
        // Each viewer gets a printed "slot N = item" line, which a real inventory does not
        // produce.
        for (Player viewer : List.copyOf(viewers)) viewer.say("slot " + slot + " = " + (item == null ? "empty" : item));
    }

    @Override
    public String toString() {
        StringJoiner slots = new StringJoiner(", ", "\"" + title() + "\" " + items.length + " slots: ", "");
        for (int slot = 0; slot < items.length; slot++) {
            if (items[slot] != null) slots.add(slot + "=" + items[slot]);
        }
        return slots.toString();
    }
}
