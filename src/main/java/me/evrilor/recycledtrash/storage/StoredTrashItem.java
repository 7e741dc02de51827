/*
 * Immutable record of one item held in the recycle bin: the item stack, the batch it was stored
 * under, the slot it came from, and a Provenance summary of who or what put it there. Every field
 * is set once in a constructor and read back through plain getters. Provenance keeps the most
 * recent contributor (source, player name, timestamp) beside counts of how many entries came from
 * each source.
 */
package me.evrilor.recycledtrash.storage;

import org.bukkit.inventory.ItemStack;

/** Stored item with its batch, source slot and provenance. */
public final class StoredTrashItem {

    private final long batchId;
    private final int sourceSlot;
    private final ItemStack item;
    private final Provenance provenance;

    public StoredTrashItem(long batchId, int sourceSlot,
                           ItemStack item, Provenance provenance) {
        this.batchId = batchId;
        this.sourceSlot = sourceSlot;
        this.item = item;
        this.provenance = provenance;
    }

    public long getBatchId() { return batchId; }
    public int getSourceSlot() { return sourceSlot; }
    /**
     * Returns the same ItemStack reference given to the constructor, so changing it from outside
     * also changes the stored item.
     */
    public ItemStack getItem() { return item; }
    public Provenance getProvenance() { return provenance; }

    /** Origin summary: latest contributor plus per-source entry counts. */
    public static final class Provenance {

        private final TrashSource latestSource;
        private final String latestPlayerName;
        private final long latestTimestamp;
        /**
         * Nothing here ties storedEntries to the sum of the three per-source counts; the
         * constructor keeps whatever totals the caller computed.
         */
        private final int storedEntries;
        private final int contributorCount;
        private final int manualEntries;
        private final int automaticEntries;
        private final int mobDropEntries;

        public Provenance(TrashSource latestSource, String latestPlayerName,
                          long latestTimestamp, int storedEntries,
                          int contributorCount, int manualEntries,
                          int automaticEntries, int mobDropEntries) {
            this.latestSource = latestSource;
            this.latestPlayerName = latestPlayerName;
            this.latestTimestamp = latestTimestamp;
            this.storedEntries = storedEntries;
            this.contributorCount = contributorCount;
            this.manualEntries = manualEntries;
            this.automaticEntries = automaticEntries;
            this.mobDropEntries = mobDropEntries;
        }

        public TrashSource getLatestSource() { return latestSource; }
        public String getLatestPlayerName() { return latestPlayerName; }
        public long getLatestTimestamp() { return latestTimestamp; }
        public int getStoredEntries() { return storedEntries; }
        public int getContributorCount() { return contributorCount; }
        public int getManualEntries() { return manualEntries; }
        public int getAutomaticEntries() { return automaticEntries; }
        public int getMobDropEntries() { return mobDropEntries; }
    }
}
