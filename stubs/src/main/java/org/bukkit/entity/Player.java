// Stand-in for the Paper server API: an online player. What the player receives is printed as
// "[NAME] text"; a UUID is derived from the name as an offline-mode server does.
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;

public class Player implements CommandSender {
    private final Server server;
    private final String name;
    private final UUID uuid;
    private final World world;
    private final Map<String, Boolean> permissions = new ConcurrentHashMap<>();
    private volatile boolean op;
    private InventoryView view;

    public Player(Server server, String name, World world) {
        this.server = server;
        this.name = name;
        this.world = world;
        this.uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public String getName() { return name; }

    public UUID getUniqueId() { return uuid; }

    public World getWorld() { return world; }

    public Location getLocation() { return new Location(world); }

    public void setOp(boolean op) { this.op = op; }

    public void setPermission(String permission, boolean value) { permissions.put(permission, value); }

    /** A permission set on the player wins; else the plugin.yml default applies; else only ops have it. */
    @Override
    public boolean hasPermission(String permission) {
        Boolean set = permissions.get(permission);
        if (set != null) return set;
        String declared = server.permissionDefault(permission);
        if (declared == null) return op;
        return declared.equals("true") || (declared.equals("op") && op) || (declared.equals("not op") && !op);
    }

    public void say(String text) { server.print("[" + name + "] " + text); }

    @Override
    public void sendMessage(Component message) { say(PlainTextComponentSerializer.plainText().serialize(message)); }

    public void playSound(Location location, Sound sound, float volume, float pitch) {
        say("sound " + sound.getKey().key());
    }

    /** The open inventory, or the player's own crafting view when none is open. */
    public InventoryView getOpenInventory() {
        return view != null ? view : new InventoryView(this, new Inventory(null, 5, Component.text("Crafting")));
    }

    public InventoryView openInventory(Inventory inventory) {
        closeInventory();
        view = new InventoryView(this, inventory);
        inventory.getViewers().add(this);
        say("opened " + inventory);
        return view;
    }

    public void closeInventory() {
        InventoryView closing = view;
        if (closing == null) return;
        view = null;
        closing.getTopInventory().getViewers().remove(this);
        server.getPluginManager().callEvent(new InventoryCloseEvent(closing));
        say("closed " + closing.getTopInventory().title());
    }

    /** Clicks a raw slot of the open view; an event nobody cancels takes the item out of the slot. */
    public void click(int rawSlot) {
        if (view == null) {
            say("has no inventory open");
            return;
        }
        InventoryClickEvent event = new InventoryClickEvent(view, rawSlot);
        server.getPluginManager().callEvent(event);
        if (!event.isCancelled() && event.getClickedInventory() != null) event.getClickedInventory().setItem(rawSlot, null);
    }
}
