/* Stand-in for the Bukkit API, written from the plugin's calls for the console server in stubs/; not Bukkit's source. */
package org.bukkit.entity;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.command.CommandSender;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/**
 * An online player: op or not, with permissions set explicitly or taken from plugin.yml defaults,
 * a 36-slot inventory, a cursor and at most one open view.
 */
public class Player extends HumanEntity implements CommandSender {
    private final String name;
    private final boolean op;
    private final Map<String, Boolean> permissions = new HashMap<>();
    private final PlayerInventory inventory = new PlayerInventory();
    private Inventory openInventory;
    private ItemStack cursor;
    private boolean online = true;

    public Player(UUID uniqueId, String name, boolean op, Location location) {
        super(uniqueId, location);
        this.name = name;
        this.op = op;
    }

    @Override
    public String getName() { return name; }
    public boolean isOnline() { return online; }
    public void setOnline(boolean online) { this.online = online; }
    public void setPermission(String node, boolean value) { permissions.put(node.toLowerCase(Locale.ROOT), value); }
    public PlayerInventory getInventory() { return inventory; }

    /** The top inventory of the open view, or null. */
    public Inventory getOpenInventory() { return openInventory; }

    @Override
    public boolean hasPermission(String node) {
        Boolean explicit = permissions.get(node.toLowerCase(Locale.ROOT));
        if (explicit != null) return explicit;
        String def = Bukkit.getServer().getPluginManager().getPermissionDefault(node);
        if ("true".equalsIgnoreCase(def)) return true;
        if ("false".equalsIgnoreCase(def)) return false;
        return "not op".equalsIgnoreCase(def) ? !op : op;
    }

    @Override
    public void sendMessage(String message) {
        Bukkit.getServer().print("[" + name + "] " + message);
    }

    /** Closes the open view first. */
    public void openInventory(Inventory inventory) {
        closeInventory();
        openInventory = inventory;
        inventory.addViewer(this);
    }

    /** Fires InventoryCloseEvent; what is left on the cursor goes back into the inventory. */
    public void closeInventory() {
        Inventory closing = openInventory;
        if (closing == null) return;
        openInventory = null;
        Bukkit.getServer().getPluginManager().callEvent(new InventoryCloseEvent(this, closing));
        closing.removeViewer(this);
        if (cursor != null) {
            for (ItemStack overflow : inventory.addItem(cursor).values()) getWorld().dropItem(getLocation(), overflow);
            cursor = null;
        }
    }

    public ItemStack getItemOnCursor() { return cursor == null ? new ItemStack(Material.AIR) : cursor; }

    public void setItemOnCursor(ItemStack item) {
        cursor = item == null || item.getType() == Material.AIR || item.getAmount() <= 0 ? null : item;
    }

    public void updateInventory() {
    }

    /** Clients here have no command tree to resend. */
    public void updateCommands() {
    }

    public int getClientViewDistance() { return 10; }
}
