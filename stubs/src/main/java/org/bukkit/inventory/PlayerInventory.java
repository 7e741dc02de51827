/* Stand-in for the Bukkit API, written from the plugin's calls for the console server in stubs/; not Bukkit's source. */
package org.bukkit.inventory;

/** A player's 36 storage slots. */
public class PlayerInventory extends Inventory {
    public PlayerInventory() {
        super(null, 36, "Inventory");
    }

    public ItemStack[] getStorageContents() { return getContents(); }
}
