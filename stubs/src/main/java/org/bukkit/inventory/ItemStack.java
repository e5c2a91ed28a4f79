// Stand-in for the Paper server API: an item, shown as TYPE(display name).
package org.bukkit.inventory;

import java.util.function.Consumer;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

public class ItemStack {
    private final Material type;
    private final ItemMeta meta = new ItemMeta();

    public ItemStack(Material type) { this.type = type; }

    public Material getType() { return type; }

    /**
     * This stub always returns true, even for AIR, where Paper returns false without calling the
     * consumer.
     */
    public boolean editMeta(Consumer<? super ItemMeta> consumer) {
        consumer.accept(meta);
        return true;
    }

    @Override
    public String toString() {
        return meta.displayName() == null ? type.name()
                : type + "(" + PlainTextComponentSerializer.plainText().serialize(meta.displayName()) + ")";
    }
}
