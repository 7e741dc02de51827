/*
 * Tags a trash inventory with the id of the session it belongs to; getInventory returns null until
 * setInventory has been called.
 */
package me.evrilor.recycledtrash.gui;

import java.util.UUID;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

public final class TrashHolder implements InventoryHolder {
    private final UUID sessionId;
    private Inventory inventory;

    public TrashHolder(UUID sessionId) {
        this.sessionId = sessionId;
    }

    public UUID getSessionId() { return sessionId; }
    public void setInventory(Inventory inventory) { this.inventory = inventory; }
    @Override public Inventory getInventory() { return inventory; }
}
