/* Stand-in for the Bukkit API, written from the plugin's calls for the console server in stubs/; not Bukkit's source. */
package org.bukkit.inventory;

public interface InventoryHolder {
    Inventory getInventory();
}
