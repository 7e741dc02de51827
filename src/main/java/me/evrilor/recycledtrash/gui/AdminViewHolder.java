/*
 * Tags an admin listing inventory with its paging state, the search query that produced it, and
 * the stored item in each of the first 45 slots, so a click handler can map a slot back to its
 * entry.
 */
package me.evrilor.recycledtrash.gui;

import me.evrilor.recycledtrash.storage.StoredTrashItem;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

public final class AdminViewHolder implements InventoryHolder {
    private static final int DATA_SLOTS = 45;
    private int page;
    private int maxPage;
    private final String searchQuery;
    private final StoredTrashItem[] entries = new StoredTrashItem[DATA_SLOTS];
    private Inventory inventory;

    public AdminViewHolder(int page, int maxPage, String searchQuery) {
        this.page = page;
        this.maxPage = maxPage;
        // A null query is normalised so getSearchQuery never returns null.
        this.searchQuery = searchQuery == null ? "" : searchQuery;
    }

    public int getPage() { return page; }
    public int getMaxPage() { return maxPage; }
    public String getSearchQuery() { return searchQuery; }
    public void setPageState(int page, int maxPage) { this.page = page; this.maxPage = maxPage; }
    public void clearEntries() { for (int i = 0; i < entries.length; i++) entries[i] = null; }
    /**
     * Writes outside 0 to 44 are ignored, and getEntry returns null for those slots, so any other
     * slot resolves to no item.
     */
    public void setEntry(int slot, StoredTrashItem entry) { if (slot >= 0 && slot < entries.length) entries[slot] = entry; }
    public StoredTrashItem getEntry(int slot) { return slot >= 0 && slot < entries.length ? entries[slot] : null; }
    public void setInventory(Inventory inventory) { this.inventory = inventory; }
    @Override public Inventory getInventory() { return inventory; }
}
