/*
 * Tags a confirmation inventory with the pending request's id and guards its handling:
 * beginProcessing admits one caller at a time, and after markResolved it refuses every further
 * attempt.
 */
package me.evrilor.recycledtrash.gui;

import java.util.UUID;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

public final class ConfirmTrashHolder implements InventoryHolder {
    private final UUID pendingId;
    private Inventory inventory;
    private boolean processing;
    private boolean resolved;

    public ConfirmTrashHolder(UUID pendingId) {
        this.pendingId = pendingId;
    }

    public UUID getPendingId() { return pendingId; }

    /**
     * Returns false while another attempt is running or once resolved; a caller that gets true
     * must end with finishProcessing or markResolved, or later attempts stay blocked.
     */
    public boolean beginProcessing() {
        if (processing || resolved) return false;
        processing = true;
        return true;
    }

    public void finishProcessing() {
        processing = false;
    }

    public void markResolved() {
        resolved = true;
        processing = false;
    }

    public boolean isResolved() { return resolved; }
    public void setInventory(Inventory inventory) { this.inventory = inventory; }
    @Override public Inventory getInventory() { return inventory; }
}
