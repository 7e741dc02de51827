/*
 * Keeps recycled trash in one append-only file: a fixed header, then records that each carry a
 * 12-byte header of type tag, payload length and CRC32, followed by the payload. Stores, removals,
 * partial consumes and pending submissions are appended and forced to disk before the in-memory
 * indexes change. open() replays every record to rebuild those indexes and truncates the file at
 * the first record that fails its bounds, CRC or parse. The indexes are item pointers into the
 * file, optional buckets of similar items kept in recency order, per-player leaderboard totals and
 * per-material counts. Compaction writes live data plus snapshot records to a temp file, swaps it
 * in behind a backup, reopens it and checks the totals.
 */
package me.evrilor.recycledtrash.storage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.CRC32;

import me.evrilor.recycledtrash.util.ItemCodec;

import org.bukkit.Material;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.inventory.ItemStack;

public final class TrashRepository {
    /**
     * Written to an empty database and compared byte for byte on every open; any mismatch makes
     * opening fail, and open() then falls back to a compaction backup if one exists.
     */
    private static final byte[] HEADER = {'R', 'T', 'D', 'B', 1, 0, 0, 0};
    /**
     * Record type tags. Replay still reads the first batch layout, but no code here writes it;
     * storeBatch, confirmPending and compaction write the second layout.
     */
    private static final int BATCH_MAGIC = 0x52544231;
    private static final int BATCH_V2_MAGIC = 0x52544232;
    /**
     * A removal record drops one whole raw item by batch id and slot, while a consume record
     * subtracts given amounts from up to MAX_CONSUME_PARTS items at once.
     */
    private static final int REMOVE_MAGIC = 0x52545231;
    private static final int CONSUME_MAGIC = 0x52544331;
    /**
     * The two statistics snapshots are written only by compaction; during replay they replace the
     * leaderboard and the lifetime material counts wholesale.
     */
    private static final int STATS_MAGIC = 0x52545331;
    private static final int MATERIAL_STATS_MAGIC = 0x52544D31;
    /**
     * A pending record holds an unconfirmed submission, a confirm record wraps a complete batch
     * payload together with the pending id, and a cancel record holds only the 16-byte pending id.
     */
    private static final int PENDING_MAGIC = 0x52545031;
    private static final int PENDING_CONFIRM_MAGIC = 0x52545043;
    private static final int PENDING_CANCEL_MAGIC = 0x52545058;
    /**
     * Three big-endian ints: type tag, payload length and the low 32 bits of the payload CRC32.
     */
    private static final int RECORD_HEADER_SIZE = 12;
    /**
     * Caps payload length both when appending and when replaying; during replay a larger length
     * counts as corruption and ends the scan.
     */
    private static final int MAX_RECORD_SIZE = 64 * 1024 * 1024;
    /**
     * Also the slot range: every batch and pending slot must lie in 0..26, which is why the slot
     * arrays in validation, parsing and mapItemsBySlot have this length.
     */
    private static final int MAX_ITEM_COUNT = 27;
    /**
     * Bounds one consume record; commitRetentionRemovals splits larger removals across several
     * records of this size.
     */
    private static final int MAX_CONSUME_PARTS = 4096;
    /**
     * Non-player sources: isSystemSource treats these ids and null alike, so their batches never
     * reach the leaderboard or a group's contributor count.
     */
    private static final UUID AUTO_RECYCLE_UUID = new UUID(0L, 0L);
    private static final UUID LEGACY_AUTO_RECYCLE_UUID = new UUID(0L, 1L);
    private static final UUID MOB_RECYCLE_UUID = new UUID(0L, 2L);

    private final File databaseFile;
    /**
     * Sibling files used only during compaction; open() deletes both once the current database has
     * opened successfully.
     */
    private final File compactTempFile;
    private final File compactBackupFile;
    private final Logger logger;

    /**
     * Every pointer in file order, including removed ones until compactIndexIfNeeded prunes them.
     * Raw pages walk it from the end for newest-first, and retention walks it from the start for
     * oldest-first.
     */
    private final List<ItemPointer> itemIndex = new ArrayList<>();
    /**
     * Holds only live pointers: each path that marks a pointer removed also drops its key here.
     */
    private final Map<ItemKey, ItemPointer> itemByKey = new HashMap<>();
    /**
     * Candidate buckets per material, scanned linearly with isSimilar; groupsById resolves the
     * group ids packed into grouped tokens.
     */
    private final Map<Material, List<GroupBucket>> groupsByMaterial = new HashMap<>();
    private final Map<Long, GroupBucket> groupsById = new HashMap<>();
    /**
     * Manual, non-system totals built from each batch's original amount, so later removals never
     * lower them.
     */
    private final Map<UUID, PlayerStat> leaderboard = new HashMap<>();
    /**
     * collectedEver counts every unit ever stored per material; collectedCurrent counts only units
     * still held. Both hold positive values only.
     */
    private final Map<Material, Long> collectedEver = new HashMap<>();
    private final Map<Material, Long> collectedCurrent = new HashMap<>();
    /**
     * At most one pending submission per player: creation returns the existing one, and replay
     * rejects a second.
     */
    private final Map<UUID, PendingRecord> pendingById = new HashMap<>();
    private final Map<UUID, UUID> pendingByPlayer = new HashMap<>();
    /**
     * Shared scratch state for appendRecord; reusing it relies on every caller holding the
     * repository lock.
     */
    private final ByteBuffer recordHeader = ByteBuffer.allocate(RECORD_HEADER_SIZE);
    private final CRC32 writeCrc = new CRC32();

    /**
     * Null whenever the database is closed; ensureHealthy rejects calls in that state.
     */
    private RandomAccessFile file;
    private FileChannel channel;
    /**
     * Doubly linked bucket list ordered by each bucket's newest entry, with the tail holding the
     * newest; grouped pages walk it from the tail.
     */
    private GroupBucket groupHead;
    private GroupBucket groupTail;
    /**
     * activeItemCount counts live pointers, activeUnitCount sums their remaining amounts, and
     * groupedStackCount sums ceil(total / maxStackSize) over all buckets, which is the entry count
     * of grouped pages.
     */
    private long activeItemCount;
    private long activeUnitCount;
    private long groupedStackCount;
    /**
     * Next batch id to assign. Replay sets it one past the last batch, and a stats snapshot can
     * raise it.
     */
    private long nextBatchId = 1L;
    /**
     * clearGroups does not reset this, so a rebuilt bucket gets a new id and tokens issued before
     * the rebuild no longer resolve.
     */
    private long nextGroupId = 1L;
    /**
     * End of the last record that was fully written and forced; a failed append is truncated back
     * to this point.
     */
    private long lastCommittedOffset;
    /**
     * False until open() succeeds, and set false again whenever disk and memory may disagree;
     * ensureHealthy then rejects further use.
     */
    private boolean healthy;
    private boolean groupSimilarItems;

    /**
     * Touches no files; open() must be called before any method that checks health.
     */
    public TrashRepository(File databaseFile, Logger logger, boolean groupSimilarItems) {
        this.databaseFile = databaseFile;
        this.compactTempFile = new File(databaseFile.getParentFile(), databaseFile.getName() + ".compact.tmp");
        this.compactBackupFile = new File(databaseFile.getParentFile(), databaseFile.getName() + ".compact.bak");
        this.logger = logger;
        this.groupSimilarItems = groupSimilarItems;
    }

    public TrashRepository(File databaseFile, Logger logger) {
        this(databaseFile, logger, true);
    }

    /**
     * Order matters: a database missing after an interrupted compaction is first restored from the
     * leftover files, then opened. If opening fails and a backup exists, the backup replaces the
     * database and is opened once more. Only after success are the leftovers deleted, because the
     * opened file is now the one kept.
     */
    public synchronized void open() throws IOException {
        File parent = databaseFile.getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs())
            throw new IOException("Could not create plugin data directory: " + parent);

        recoverCompactionFiles();
        try {
            openCurrentDatabase();
        } catch (IOException error) {
            // The failed attempt may still hold the file open, so handles are closed before the
            // backup is moved over it.
            closeHandles();
            // Without a backup the original error propagates and the repository stays unhealthy.
            if (!compactBackupFile.isFile()) throw error;
            logger.log(Level.WARNING,
                    "trash.db could not be opened after an interrupted compaction; restoring the backup.", error);
            restoreBackupFile();
            openCurrentDatabase();
        }
        healthy = true;
        deleteQuietly(compactBackupFile);
        deleteQuietly(compactTempFile);
    }

    /**
     * An empty file gets the header, forced to disk; otherwise the header is checked. Replay then
     * rebuilds every index. When grouping is on, replay also returns the stacks it decoded, so the
     * buckets can be built without reading each item again. A grouping failure is wrapped as an
     * IOException so open() treats it like a corrupt file.
     */
    private void openCurrentDatabase() throws IOException {
        file = new RandomAccessFile(databaseFile, "rw");
        channel = file.getChannel();
        if (file.length() == 0L) {
            file.write(HEADER);
            channel.force(true);
        } else {
            verifyHeader();
        }
        Map<ItemPointer, ItemStack> activeStackCache = rebuildIndexAndRepairTail();
        if (groupSimilarItems) {
            try {
                rebuildGroups(activeStackCache);
            } catch (InvalidConfigurationException | RuntimeException e) {
                throw new IOException("Could not build the grouped trash index.", e);
            }
        } else {
            clearGroups();
        }
    }

    /**
     * Enabling grouping reads every live item from disk to build the buckets, and the flag flips
     * only once that succeeds; on failure the buckets are cleared and grouping stays off.
     * Disabling just discards the buckets. While unhealthy, only the flag changes, and the next
     * open() builds the buckets if it is set.
     */
    public synchronized void setGroupSimilarItems(boolean groupSimilarItems) throws StorageException {
        if (this.groupSimilarItems == groupSimilarItems) return;
        if (!healthy) {
            this.groupSimilarItems = groupSimilarItems;
            clearGroups();
            return;
        }
        if (!groupSimilarItems) {
            this.groupSimilarItems = false;
            clearGroups();
            return;
        }
        try {
            rebuildGroups();
            this.groupSimilarItems = true;
        } catch (IOException | InvalidConfigurationException | RuntimeException error) {
            clearGroups();
            throw new StorageException("Could not build the grouped trash index.", error, false);
        }
    }

    public synchronized boolean isGroupingEnabled() {
        return groupSimilarItems;
    }

    /**
     * A null or system player id files the batch as automatic recycling; any other id files it as
     * manual.
     */
    public synchronized void storeBatch(UUID playerId, String playerName, List<IndexedItem> items)
            throws StorageException {
        storeBatch(playerId, playerName, isSystemSource(playerId)
                ? TrashSource.AUTO_RECYCLE
                : TrashSource.MANUAL, items);
    }

    /**
     * Validates, optionally merges similar stacks, serializes, appends, then indexes. Failures
     * before the append carry a returnable flag, because nothing was written. A failure after the
     * append marks the repository unhealthy with the flag cleared, since the items are already on
     * disk. An empty list returns at once, before validateItems could reject it.
     */
    public synchronized void storeBatch(UUID playerId, String playerName, TrashSource source,
            List<IndexedItem> items) throws StorageException {
        ensureHealthy();
        if (items.isEmpty()) return;
        validateItems(items);

        List<IndexedItem> stackedItems = groupSimilarItems ? coalesceBatch(items) : items;
        if (stackedItems.size() > MAX_ITEM_COUNT)
            throw new StorageException("Trash batch contains more than "
                    + MAX_ITEM_COUNT + " item stacks.", true);

        // nextBatchId advances only inside applyNewBatch, so a failed append leaves the same id
        // for the next attempt.
        long batchId = nextBatchId;
        long timestamp = System.currentTimeMillis();
        // Coalescing moves units between stacks without losing any, so this equals the caller's
        // total unit count.
        long originalAmount = totalAmount(stackedItems);
        BatchMeta meta = new BatchMeta(batchId, timestamp, playerId, safeName(playerName), source);
        byte[] payload;
        try {
            payload = createBatchV2Payload(meta, originalAmount, stackedItems);
        } catch (IOException | RuntimeException error) {
            throw new StorageException("Could not serialize the trash batch.", error, true);
        }
        long recordOffset = appendRecord(BATCH_V2_MAGIC, payload, true);
        try {
            // appendRecord returns the record start; the payload begins 12 bytes later, and
            // parsing at that offset gives each pointer the absolute file position of its item
            // bytes.
            BatchIndex batch = parseBatchV2Payload(payload,
                    recordOffset + RECORD_HEADER_SIZE);
            applyNewBatch(batch, stackedItems, true);
        } catch (IOException | RuntimeException error) {
            healthy = false;
            throw new StorageException("Trash batch was written but could not be indexed safely.", error, false);
        }
    }

    /**
     * Pages are 1-based. A page or size below 1, or an invalid query, yields an empty page with a
     * total of 0, and a null query is treated as an empty one. Any non-empty query searches raw
     * items even when grouping is on. Otherwise the total counts grouped stacks or raw items,
     * matching the view returned.
     */
    public synchronized PageData loadPage(int page, int pageSize, TrashSearchQuery query)
            throws StorageException {
        ensureHealthy();
        if (page < 1 || pageSize < 1) return new PageData(0L, Collections.emptyList());
        TrashSearchQuery safeQuery = query == null ? TrashSearchQuery.parse("") : query;
        if (!safeQuery.isValid()) return new PageData(0L, Collections.emptyList());
        if (!safeQuery.isEmpty()) return loadFilteredRawPage(page, pageSize, safeQuery);

        long total = groupSimilarItems ? groupedStackCount : activeItemCount;
        List<StoredTrashItem> items = groupSimilarItems
                ? loadGroupedPage(page, pageSize)
                : loadRawPage(page, pageSize);
        return new PageData(total, items);
    }

    public synchronized long countItems() throws StorageException {
        ensureHealthy();
        return groupSimilarItems ? groupedStackCount : activeItemCount;
    }

    /**
     * A negative id is a grouped token, because groupToken sets the sign bit, and slot is then the
     * requested amount. For raw items the stack is decoded before the removal record is written,
     * so a decode failure leaves the database unchanged. Returns null for an unknown or already
     * removed key. The returned amount is the remaining amount, which partial consumes may have
     * lowered.
     */
    public synchronized ItemStack takeItem(long id, int slot) throws StorageException {
        ensureHealthy();
        if (id < 0L) return takeGroupedItem(id, slot);
        ItemPointer pointer = itemByKey.get(new ItemKey(id, slot));
        if (pointer == null || pointer.removed) return null;

        ItemStack item;
        try {
            item = readItem(pointer);
        } catch (IOException | InvalidConfigurationException | RuntimeException error) {
            throw new StorageException("Could not read the selected trash item.", error, false);
        }

        byte[] payload;
        try {
            payload = createRemovalPayload(id, slot);
        } catch (IOException error) {
            throw new StorageException("Could not create the item-removal record.", error, true);
        }
        // If the append fails it throws, and the pointer and every counter stay untouched.
        appendRecord(REMOVE_MAGIC, payload, true);
        // Also takes the pointer out of its bucket when grouping is on, so a raw take keeps
        // grouped counts consistent.
        removePointerAfterCommit(pointer);
        compactIndexIfNeeded();
        return item;
    }

    /**
     * everCollected picks the lifetime map over the current one; null and AIR always give 0.
     */
    public synchronized long getCollectedItemCount(Material material, boolean everCollected)
            throws StorageException {
        ensureHealthy();
        if (material == null || material == Material.AIR) return 0L;
        Long amount = (everCollected ? collectedEver : collectedCurrent).get(material);
        return amount == null ? 0L : amount;
    }

    /**
     * Returns a cloned snapshot. A player mapping whose record is gone yields null rather than an
     * error.
     */
    public synchronized PendingSubmission getPendingSubmission(UUID playerId) throws StorageException {
        ensureHealthy();
        if (playerId == null) return null;
        UUID pendingId = pendingByPlayer.get(playerId);
        PendingRecord pending = pendingId == null ? null : pendingById.get(pendingId);
        return pending == null ? null : snapshotPending(pending);
    }

    /**
     * When the player already has a pending submission, that one is returned unchanged and the new
     * items are ignored, although they are still validated first. A stale player mapping is
     * dropped. Items are cloned so later changes by the caller cannot alter the record, and they
     * are encoded once so confirmation and compaction can reuse the same bytes. The maps change
     * only after the append succeeds.
     */
    public synchronized PendingSubmission createPendingSubmission(UUID playerId, String playerName,
            List<IndexedItem> items) throws StorageException {
        ensureHealthy();
        validateItems(items);
        UUID existingId = pendingByPlayer.get(playerId);
        if (existingId != null) {
            PendingRecord existing = pendingById.get(existingId);
            if (existing != null) return snapshotPending(existing);
            pendingByPlayer.remove(playerId);
        }

        UUID pendingId = UUID.randomUUID();
        long timestamp = System.currentTimeMillis();
        List<IndexedItem> copies = cloneIndexedItems(items);
        List<byte[]> encodedItems;
        byte[] payload;
        try {
            encodedItems = encodeItems(copies);
            payload = createPendingPayload(pendingId, timestamp, playerId, safeName(playerName), copies,
                    encodedItems);
        } catch (IOException | RuntimeException error) {
            throw new StorageException("Could not serialize the pending trash confirmation.", error, true);
        }
        appendRecord(PENDING_MAGIC, payload, true);
        PendingRecord pending = new PendingRecord(pendingId, timestamp, playerId,
                safeName(playerName), copies, encodedItems);
        pendingById.put(pendingId, pending);
        pendingByPlayer.put(playerId, pendingId);
        return snapshotPending(pending);
    }

    /**
     * Returns false for an unknown id. One record carries both the pending id and the full batch
     * payload, so replay creates the batch and clears the pending entry in a single step. The
     * batch keeps the pending creation time and is always manual, so it counts toward the
     * leaderboard.
     */
    public synchronized boolean confirmPending(UUID pendingId) throws StorageException {
        ensureHealthy();
        PendingRecord pending = pendingById.get(pendingId);
        if (pending == null) return false;

        List<IndexedItem> items = groupSimilarItems ? coalesceBatch(pending.items) : pending.items;
        // coalesceBatch returns the very same list when nothing merged; only then do the stored
        // encodings line up with the items and get reused.
        List<byte[]> encodedItems = items == pending.items ? pending.encodedItems : null;
        long batchId = nextBatchId;
        BatchMeta meta = new BatchMeta(batchId, pending.timestamp, pending.playerId, pending.playerName,
                TrashSource.MANUAL);
        byte[] batchPayload;
        byte[] confirmPayload;
        try {
            batchPayload = createBatchV2Payload(meta, totalAmount(items), items, encodedItems);
            confirmPayload = createPendingConfirmPayload(pendingId, batchPayload);
        } catch (IOException | RuntimeException error) {
            throw new StorageException("Could not serialize the confirmed trash submission.", error, false);
        }
        long recordOffset = appendRecord(PENDING_CONFIRM_MAGIC, confirmPayload, false);
        try {
            applyNewBatch(parseBatchV2Payload(batchPayload,
                    recordOffset + RECORD_HEADER_SIZE + 16L + 4L), items, true);
            removePending(pendingId);
            return true;
        } catch (IOException | RuntimeException error) {
            healthy = false;
            throw new StorageException("Confirmed trash was written but could not be indexed safely.", error, false);
        }
    }

    /**
     * Returns a snapshot taken before removal, so the caller still has the items to give back;
     * returns null when the id is unknown.
     */
    public synchronized PendingSubmission cancelPending(UUID pendingId) throws StorageException {
        ensureHealthy();
        PendingRecord pending = pendingById.get(pendingId);
        if (pending == null) return null;
        byte[] payload;
        try {
            payload = createUuidPayload(pendingId);
        } catch (IOException error) {
            throw new StorageException("Could not serialize the pending-trash cancellation.", error, false);
        }
        appendRecord(PENDING_CANCEL_MAGIC, payload, false);
        PendingSubmission snapshot = snapshotPending(pending);
        removePending(pendingId);
        return snapshot;
    }

    /**
     * Here page is a zero-based start index, not a page number. Players with no positive total are
     * left out, and the rest are sorted by total descending, then by name ignoring case. Example:
     * with 5 entries, page 4 and pageSize 3, end is min(5, 7) = 5, so one entry comes back.
     */
    public synchronized List<LeaderboardEntry> getLeaderboard(int page, int pageSize)
            throws StorageException {
        ensureHealthy();
        if (page < 0 || pageSize < 1) return Collections.emptyList();
        List<LeaderboardEntry> entries = new ArrayList<>(leaderboard.size());
        for (Map.Entry<UUID, PlayerStat> entry : leaderboard.entrySet()) {
            PlayerStat stat = entry.getValue();
            if (stat.total <= 0L) continue;
            entries.add(new LeaderboardEntry(entry.getKey(), stat.name, stat.total));
        }
        Collections.sort(entries, new Comparator<LeaderboardEntry>() {
            @Override
            public int compare(LeaderboardEntry first, LeaderboardEntry second) {
                int total = Long.compare(second.totalItems, first.totalItems);
                if (total != 0) return total;
                return first.playerName.compareToIgnoreCase(second.playerName);
            }
        });
        if (page >= entries.size()) return Collections.emptyList();
        int end = Math.min(entries.size(), page + pageSize);
        return new ArrayList<>(entries.subList(page, end));
    }

    /**
     * Counts the same positive-total players that getLeaderboard lists.
     */
    public synchronized int getLeaderboardSize() throws StorageException {
        ensureHealthy();
        int count = 0;
        for (PlayerStat stat : leaderboard.values()) {
            if (stat.total > 0L) count++;
        }
        return count;
    }

    /**
     * File size is read from disk; raw stacks, units and visible stacks come from the in-memory
     * counters.
     */
    public synchronized RepositoryInfo getInfo() throws StorageException {
        ensureHealthy();
        return new RepositoryInfo(databaseFile.length(), activeItemCount, activeUnitCount,
                groupSimilarItems ? groupedStackCount : activeItemCount,
                getLeaderboardSize());
    }

    /**
     * Three passes: age, unit cap and file size. The age pass marks the whole remaining amount of
     * every item older than the cutoff. The unit cap then trims the oldest items until the
     * retained units fit. The size pass compacts and, if the file is still too large, drops whole
     * oldest items by an estimate and compacts again. A disabled or null policy changes nothing.
     */
    public synchronized RetentionResult enforceRetention(RetentionPolicy policy)
            throws StorageException {
        ensureHealthy();
        if (policy == null || !policy.isEnabled())
            return new RetentionResult(0L, 0L, databaseFile.length(), databaseFile.length(), false);

        long bytesBefore = databaseFile.length();
        long totalBefore = activeUnitCount;
        LinkedHashMap<ItemPointer, Integer> removals = new LinkedHashMap<>();

        if (policy.deleteAfterDays > 0) {
            long cutoff = System.currentTimeMillis() - safeDaysToMillis(policy.deleteAfterDays);
            for (ItemPointer pointer : itemIndex) {
                if (pointer.removed || pointer.meta.timestamp >= cutoff) continue;
                removals.put(pointer, pointer.remainingAmount);
            }
        }

        // The unit cap counts what the age pass already marked. Example: 1000 units with 200
        // marked leaves 800; a cap of 500 then needs 300 more.
        long retained = activeUnitCount - removalAmount(removals);
        if (policy.maxStoredItems > 0L && retained > policy.maxStoredItems) {
            long excess = retained - policy.maxStoredItems;
            for (ItemPointer pointer : itemIndex) {
                if (excess <= 0L) break;
                if (pointer.removed) continue;
                // Items already marked by age give only their unmarked units; a 64-unit item with
                // all 64 marked is skipped. Insertion order keeps the removal records
                // oldest-first.
                int alreadyMarked = removals.containsKey(pointer) ? removals.get(pointer) : 0;
                int available = pointer.remainingAmount - alreadyMarked;
                if (available <= 0) continue;
                // Slices can end part-way through an item: with 300 excess units, items of 64
                // units each give 64 four times and then 44 from the fifth.
                int slice = (int) Math.min(available, excess);
                removals.put(pointer, alreadyMarked + slice);
                excess -= slice;
            }
        }

        long removed = commitRetentionRemovals(removals);
        boolean compacted = false;
        // Compaction after cleanup runs only when something was removed and the policy asks for
        // it.
        if (removed > 0L && policy.compactAfterCleanup) {
            compactInternal();
            compacted = true;
        }

        if (policy.maxDatabaseBytes > 0L && databaseFile.length() > policy.maxDatabaseBytes) {
            if (!compacted) {
                compactInternal();
                compacted = true;
            }
            if (databaseFile.length() > policy.maxDatabaseBytes && activeItemCount > 0L) {
                long excessBytes = databaseFile.length() - policy.maxDatabaseBytes;
                // Each item is assumed to cost its encoded length plus 64 bytes, and the goal adds
                // a margin of a fifth of the excess, with a 4096-byte minimum. Example: 50,000
                // excess bytes give a goal of 60,000; 10,000 give 14,096. This pass runs once, so
                // the file may still exceed the limit afterwards.
                long estimatedGoal = excessBytes + Math.max(4096L, excessBytes / 5L);
                LinkedHashMap<ItemPointer, Integer> sizePass = new LinkedHashMap<>();
                long estimatedFreed = 0L;
                for (ItemPointer pointer : itemIndex) {
                    if (pointer.removed) continue;
                    sizePass.put(pointer, pointer.remainingAmount);
                    estimatedFreed += pointer.dataLength + 64L;
                    if (estimatedFreed >= estimatedGoal) break;
                }
                removed += commitRetentionRemovals(sizePass);
                compactInternal();
                compacted = true;
            }
        }

        // The first figure is the drop in live units; the second sums the units each pass
        // committed.
        return new RetentionResult(totalBefore - activeUnitCount, removed, bytesBefore,
                databaseFile.length(), compacted);
    }

    /**
     * Reports the file size before and after a full rewrite; a failure restores the previous file
     * when it can.
     */
    public synchronized CompactResult compact() throws StorageException {
        ensureHealthy();
        long before = databaseFile.length();
        compactInternal();
        return new CompactResult(before, databaseFile.length());
    }

    public synchronized boolean isHealthy() {
        return healthy;
    }

    /**
     * Marks the repository unhealthy so later calls fail until open() runs again.
     */
    public synchronized void close() {
        healthy = false;
        clearGroups();
        closeHandles();
    }

    /**
     * Matches each parsed pointer to the caller's stack by slot, so amounts and materials come
     * from memory instead of a decode. Batch ids must not move backwards. The leaderboard and
     * lifetime counts change only when updateCollectedStats is set. A throw part-way leaves some
     * pointers indexed, which is why callers mark the repository unhealthy.
     */
    private void applyNewBatch(BatchIndex batch, List<IndexedItem> items, boolean updateCollectedStats)
            throws IOException {
        if (batch.batchId < nextBatchId) throw new IOException("Trash batch sequence moved backwards.");
        ItemStack[] itemBySlot = mapItemsBySlot(items);
        for (ItemPointer pointer : batch.items) {
            ItemStack item = itemBySlot[pointer.key.slot];
            if (item == null)
                throw new IOException("Stored trash batch could not be matched to its in-memory item.");
            pointer.remainingAmount = item.getAmount();
            itemIndex.add(pointer);
            if (itemByKey.put(pointer.key, pointer) != null)
                throw new IOException("Trash batch contains a duplicate database item key.");
            activeItemCount++;
            activeUnitCount += pointer.remainingAmount;
            pointer.material = item.getType();
            addMaterialAmount(collectedCurrent, pointer.material, pointer.remainingAmount);
            if (groupSimilarItems) addPointerToGroup(pointer, item);
        }
        if (updateCollectedStats) {
            applyLeaderboardBatch(batch.meta, batch.originalAmount);
            applyCollectedEver(items);
        }
        nextBatchId = batch.batchId + 1L;
    }

    /**
     * Newest first: walks the pointer list backwards, skipping removed entries, then skips (page -
     * 1) * pageSize live items; page 3 with size 9 skips 18. Each returned stack is decoded from
     * disk. The long cast keeps large page numbers from overflowing an int.
     */
    private List<StoredTrashItem> loadRawPage(int page, int pageSize) throws StorageException {
        if (activeItemCount == 0L) return Collections.emptyList();
        long skip = (long) (page - 1) * pageSize;
        if (skip >= activeItemCount) return Collections.emptyList();

        List<StoredTrashItem> items = new ArrayList<>(pageSize);
        long skipped = 0L;
        try {
            for (int index = itemIndex.size() - 1; index >= 0 && items.size() < pageSize; index--) {
                ItemPointer pointer = itemIndex.get(index);
                if (pointer.removed) continue;
                if (skipped < skip) {
                    skipped++;
                    continue;
                }
                items.add(new StoredTrashItem(pointer.key.batchId, pointer.key.slot,
                        readItem(pointer), provenance(pointer.meta)));
            }
            return items;
        } catch (IOException | InvalidConfigurationException | RuntimeException error) {
            throw new StorageException("Could not read a stored trash item.", error, false);
        }
    }

    /**
     * Scans every pointer even after the page is full, because the returned total must count all
     * matches. Metadata terms are checked first, so item terms decode only candidates that pass
     * them. A match joins the page when its position falls in [skip, skip + pageSize).
     */
    private PageData loadFilteredRawPage(int page, int pageSize,
            TrashSearchQuery query) throws StorageException {
        long skip = (long) (page - 1) * pageSize;
        long matches = 0L;
        List<StoredTrashItem> items = new ArrayList<>(pageSize);
        try {
            for (int index = itemIndex.size() - 1; index >= 0; index--) {
                ItemPointer pointer = itemIndex.get(index);
                if (pointer.removed || !query.matchesMeta(pointer.meta)) continue;
                if (query.hasItemTerms()) {
                    ItemStack item = readItem(pointer);
                    if (!query.matchesItem(item)) continue;
                    if (matches >= skip && items.size() < pageSize)
                        items.add(new StoredTrashItem(pointer.key.batchId, pointer.key.slot,
                                item, provenance(pointer.meta)));
                } else if (matches >= skip && items.size() < pageSize) {
                    items.add(new StoredTrashItem(pointer.key.batchId, pointer.key.slot,
                            readItem(pointer), provenance(pointer.meta)));
                }
                matches++;
            }
            return new PageData(matches, items);
        } catch (IOException | InvalidConfigurationException | RuntimeException error) {
            throw new StorageException("Could not search the recycled trash database.", error, false);
        }
    }

    /**
     * Walks buckets from the newest, splitting each bucket's total into full stacks plus a
     * remainder, and skips whole buckets while they lie before the page. Example: a total of 150
     * with max 64 gives stacks of 64, 64 and 22; if the skip lands one stack into it, the page
     * receives 64 and 22. Each entry carries the bucket token as id and its amount as slot, which
     * takeItem later passes back.
     */
    private List<StoredTrashItem> loadGroupedPage(int page, int pageSize) {
        if (groupedStackCount == 0L) return Collections.emptyList();
        long skip = (long) (page - 1) * pageSize;
        if (skip >= groupedStackCount) return Collections.emptyList();

        List<StoredTrashItem> items = new ArrayList<>(pageSize);
        long visibleSeen = 0L;
        for (GroupBucket group = groupTail; group != null && items.size() < pageSize; group = group.previous) {
            long groupStacks = stackCount(group.totalAmount, group.maxStackSize);
            if (visibleSeen + groupStacks <= skip) {
                visibleSeen += groupStacks;
                continue;
            }
            long groupSkip = Math.max(0L, skip - visibleSeen);
            StoredTrashItem.Provenance provenance = provenance(group);
            for (long stack = groupSkip; stack < groupStacks && items.size() < pageSize; stack++) {
                long offset = stack * group.maxStackSize;
                int amount = (int) Math.min(group.maxStackSize, group.totalAmount - offset);
                ItemStack item = group.prototype.clone();
                item.setAmount(amount);
                items.add(new StoredTrashItem(groupToken(group), amount, item, provenance));
            }
            visibleSeen += groupStacks;
        }
        return items;
    }

    private ItemStack takeGroupedItem(long token, int requestedAmount) throws StorageException {
        // Undoes groupToken: bits 32 to 62 hold the bucket id and the low 32 bits its revision at
        // page time.
        long rawGroupId = (token >>> 32) & 0x7FFF_FFFFL;
        long revision = token & 0xFFFF_FFFFL;
        GroupBucket group = groupsById.get(rawGroupId);
        // Any add or consume bumps a bucket's revision, so a token from an older page returns
        // null. The amount must lie between 1 and the smaller of one full stack and the bucket
        // total.
        if (group == null || (group.revision & 0xFFFF_FFFFL) != revision
                || requestedAmount <= 0 || requestedAmount > group.maxStackSize
                || requestedAmount > group.totalAmount) return null;

        List<ConsumePart> parts = new ArrayList<>(Math.min(group.pointers.size(), requestedAmount));
        int remaining = requestedAmount;
        // Takes from the newest pointers first. Example: pointers A with 10 and B with 5, asked
        // for 12, take 5 from B and then 7 from A.
        for (int index = group.pointers.size() - 1; index >= 0 && remaining > 0; index--) {
            ItemPointer pointer = group.pointers.get(index);
            int take = Math.min(remaining, pointer.remainingAmount);
            if (take <= 0) continue;
            parts.add(new ConsumePart(pointer, take));
            remaining -= take;
        }
        // Falling short here means the bucket totals and the pointers disagree, so the repository
        // is marked unhealthy before anything is written.
        if (remaining != 0 || parts.isEmpty()) {
            healthy = false;
            throw new StorageException("Grouped trash index is inconsistent with the database item index.", false);
        }

        // The consume record is forced to disk before any in-memory amount changes.
        appendConsumeRecord(parts, true);
        applyCommittedConsume(parts);
        ItemStack item = group.prototype.clone();
        item.setAmount(requestedAmount);
        compactIndexIfNeeded();
        return item;
    }

    /**
     * The sign bit makes the token negative so takeItem can tell it from a batch id. Example:
     * bucket 3 at revision 7 gives 0x8000_0003_0000_0007. Bucket ids above Integer.MAX_VALUE would
     * overlap the sign bit, hence the check.
     */
    private long groupToken(GroupBucket group) {
        if (group.id > Integer.MAX_VALUE)
            throw new IllegalStateException("Too many distinct grouped trash entries are active.");
        return 0x8000_0000_0000_0000L | (group.id << 32) | (group.revision & 0xFFFF_FFFFL);
    }

    /**
     * A raw item counts as a single entry; it counts one contributor only when it was filed
     * manually by a non-system player.
     */
    private StoredTrashItem.Provenance provenance(BatchMeta meta) {
        return new StoredTrashItem.Provenance(meta.source, meta.playerName, meta.timestamp, 1,
                meta.source == TrashSource.MANUAL && !isSystemSource(meta.playerId) ? 1 : 0,
                meta.source == TrashSource.MANUAL ? 1 : 0,
                meta.source == TrashSource.AUTO_RECYCLE ? 1 : 0,
                meta.source == TrashSource.MOB_DROP ? 1 : 0);
    }

    /**
     * Uses the newest pointer's batch for source, name and time, with a placeholder when the
     * bucket holds no pointers; the counts come from the bucket's running tallies.
     */
    private StoredTrashItem.Provenance provenance(GroupBucket group) {
        BatchMeta latest = group.latestMeta();
        if (latest == null)
            latest = new BatchMeta(0L, 0L, AUTO_RECYCLE_UUID, "Unknown", TrashSource.AUTO_RECYCLE);
        return new StoredTrashItem.Provenance(latest.source, latest.playerName, latest.timestamp,
                group.pointers.size(), group.contributors.size(), group.manualEntries,
                group.autoEntries, group.mobEntries);
    }

    /**
     * Clamps each requested amount to the item's remaining units and skips removed or zero
     * entries. Full chunks of MAX_CONSUME_PARTS are appended and applied before the next chunk is
     * built, so a failure part-way leaves earlier chunks committed. Example: 5000 parts become
     * records of 4096 and 904. Returns the units committed.
     */
    private long commitRetentionRemovals(LinkedHashMap<ItemPointer, Integer> requested)
            throws StorageException {
        if (requested.isEmpty()) return 0L;
        List<ConsumePart> parts = new ArrayList<>(Math.min(MAX_CONSUME_PARTS, requested.size()));
        long removed = 0L;
        for (Map.Entry<ItemPointer, Integer> entry : requested.entrySet()) {
            ItemPointer pointer = entry.getKey();
            int amount = Math.min(pointer.remainingAmount, Math.max(0, entry.getValue()));
            if (pointer.removed || amount <= 0) continue;
            parts.add(new ConsumePart(pointer, amount));
            removed += amount;
            if (parts.size() == MAX_CONSUME_PARTS) {
                appendConsumeRecord(parts, false);
                applyCommittedConsume(parts);
                parts.clear();
            }
        }
        if (!parts.isEmpty()) {
            appendConsumeRecord(parts, false);
            applyCommittedConsume(parts);
        }
        compactIndexIfNeeded();
        return removed;
    }

    /**
     * Serialization and append failures both carry the caller's flag for whether the items can be
     * handed back.
     */
    private void appendConsumeRecord(List<ConsumePart> parts, boolean playerRequestCanBeReturned)
            throws StorageException {
        byte[] payload;
        try {
            payload = createConsumePayload(parts);
        } catch (IOException error) {
            throw new StorageException("Could not create a grouped item-removal record.", error, playerRequestCanBeReturned);
        }
        appendRecord(CONSUME_MAGIC, payload, playerRequestCanBeReturned);
    }

    /**
     * Applies already-written parts. A part that no longer fits its pointer is skipped. The
     * bucket's stack count is measured before and after, and the difference adjusts
     * groupedStackCount. Example: max 64 and total 130 is 3 stacks; consuming 10 leaves 120, which
     * is 2, so the count drops by one. A pointer reaching zero leaves its bucket, and an emptied
     * bucket is removed.
     */
    private void applyCommittedConsume(List<ConsumePart> parts) {
        for (ConsumePart part : parts) {
            ItemPointer pointer = part.pointer;
            if (pointer.removed || part.amount <= 0 || part.amount > pointer.remainingAmount) continue;

            GroupBucket group = pointer.group;
            long oldStacks = group == null ? 0L : stackCount(group.totalAmount, group.maxStackSize);
            pointer.remainingAmount -= part.amount;
            activeUnitCount -= part.amount;
            addMaterialAmount(collectedCurrent, pointer.material, -part.amount);
            if (group != null) group.totalAmount -= part.amount;

            if (pointer.remainingAmount == 0) {
                pointer.removed = true;
                itemByKey.remove(pointer.key);
                activeItemCount--;
                if (group != null) {
                    removePointerFromGroup(group, pointer);
                    pointer.group = null;
                }
            }

            if (group != null) {
                // Bumping the revision invalidates every token already shown for this bucket.
                group.revision++;
                long newStacks = stackCount(group.totalAmount, group.maxStackSize);
                groupedStackCount += newStacks - oldStacks;
                if (group.totalAmount == 0L) removeGroup(group);
            }
        }
    }

    /**
     * Writes the header and payload at the current end, then forces data and metadata before
     * returning the record's start offset. lastCommittedOffset moves only after the force. On any
     * failure the tail is truncated back: if that works, the caller's returnable flag is kept; if
     * not, the repository turns unhealthy and the flag is cleared. Empty payloads are rejected
     * along with oversized ones.
     */
    private long appendRecord(int magic, byte[] payload, boolean playerRequestCanBeReturned)
            throws StorageException {
        if (payload.length <= 0 || payload.length > MAX_RECORD_SIZE)
            throw new StorageException("Trash database record is too large to store safely.", playerRequestCanBeReturned);

        writeCrc.reset();
        writeCrc.update(payload);
        recordHeader.clear();
        recordHeader.putInt(magic);
        recordHeader.putInt(payload.length);
        // Keeps the low 32 bits of the CRC, the same cast that replay compares against.
        recordHeader.putInt((int) writeCrc.getValue());
        recordHeader.flip();
        ByteBuffer body = ByteBuffer.wrap(payload);

        try {
            long previousSize = channel.size();
            // Reads move the shared file position, so each append sets it explicitly to the end.
            channel.position(previousSize);
            writeFully(channel, recordHeader);
            writeFully(channel, body);
            channel.force(true);
            lastCommittedOffset = previousSize + RECORD_HEADER_SIZE + payload.length;
            return previousSize;
        } catch (IOException | RuntimeException error) {
            if (!rollbackAppendQuietly()) {
                healthy = false;
                throw new StorageException(
                        "Trash database write failed and the partial append could not be rolled back safely.",
                        error, false);
            }
            throw new StorageException("Trash database write failed; the append was rolled back.",
                    error, playerRequestCanBeReturned);
        }
    }

    /**
     * Decodes the stored stack and sets its amount to the remaining amount; an unset (-1)
     * remaining amount takes the stored amount first. A remaining amount of zero is treated as an
     * error.
     */
    private ItemStack readItem(ItemPointer pointer)
            throws IOException, InvalidConfigurationException {
        ItemStack item = readStoredItem(pointer);
        if (pointer.remainingAmount < 0) pointer.remainingAmount = item.getAmount();
        if (pointer.remainingAmount <= 0) throw new IOException("Stored item has no remaining amount.");
        item.setAmount(pointer.remainingAmount);
        return item;
    }

    /**
     * Reads the pointer's bytes at their absolute file offset and decodes them as UTF-8 through
     * ItemCodec. Null, AIR or non-positive results fail with an IOException.
     */
    private ItemStack readStoredItem(ItemPointer pointer)
            throws IOException, InvalidConfigurationException {
        byte[] bytes = new byte[pointer.dataLength];
        file.seek(pointer.dataOffset);
        file.readFully(bytes);
        ItemStack item = ItemCodec.decode(new String(bytes, StandardCharsets.UTF_8));
        if (item == null || item.getType() == Material.AIR || item.getAmount() <= 0)
            throw new IOException("Stored item decoded to an invalid stack.");
        return item;
    }

    /**
     * Fills an unset (-1) remaining amount from the stored stack and returns it, so consume replay
     * can check what is still available.
     */
    private int ensureRemainingAmount(ItemPointer pointer)
            throws IOException, InvalidConfigurationException {
        if (pointer.remainingAmount < 0) pointer.remainingAmount = readStoredItem(pointer).getAmount();
        return pointer.remainingAmount;
    }

    /**
     * Encodes each stack itself, for callers that have no stored encodings.
     */
    private byte[] createBatchV2Payload(BatchMeta meta, long originalAmount, List<IndexedItem> items)
            throws IOException {
        return createBatchV2Payload(meta, originalAmount, items, null);
    }

    /**
     * Layout: batch id, timestamp, player id as two longs, length-prefixed UTF-8 name, source id
     * byte, original amount, item count, then per item the slot, byte length and encoded bytes.
     * parseBatchV2Payload reads the same order. Given encodings must line up index for index with
     * items.
     */
    private byte[] createBatchV2Payload(BatchMeta meta, long originalAmount,
            List<IndexedItem> items, List<byte[]> encodedItems) throws IOException {
        if (encodedItems != null && encodedItems.size() != items.size())
            throw new IOException("Encoded trash item count does not match batch item count.");
        ByteArrayOutputStream raw = new ByteArrayOutputStream(Math.max(4096, items.size() * 512));
        DataOutputStream output = new DataOutputStream(raw);
        output.writeLong(meta.batchId);
        output.writeLong(meta.timestamp);
        output.writeLong(meta.playerId.getMostSignificantBits());
        output.writeLong(meta.playerId.getLeastSignificantBits());
        writeString(output, meta.playerName);
        output.writeByte(meta.source.getId());
        output.writeLong(originalAmount);
        output.writeInt(items.size());
        for (int index = 0; index < items.size(); index++) {
            IndexedItem indexedItem = items.get(index);
            output.writeInt(indexedItem.slot);
            byte[] serialized = encodedItems == null
                    ? ItemCodec.encode(indexedItem.item).getBytes(StandardCharsets.UTF_8)
                    : encodedItems.get(index);
            output.writeInt(serialized.length);
            output.write(serialized);
        }
        output.flush();
        return raw.toByteArray();
    }

    /**
     * Exactly 12 bytes, which applyRemovalPayload requires.
     */
    private byte[] createRemovalPayload(long batchId, int slot) throws IOException {
        ByteArrayOutputStream raw = new ByteArrayOutputStream(12);
        DataOutputStream output = new DataOutputStream(raw);
        output.writeLong(batchId);
        output.writeInt(slot);
        output.flush();
        return raw.toByteArray();
    }

    /**
     * 4 bytes for the count plus 16 per part (batch id, slot, amount); replay checks this exact
     * length.
     */
    private byte[] createConsumePayload(List<ConsumePart> parts) throws IOException {
        if (parts.isEmpty() || parts.size() > MAX_CONSUME_PARTS)
            throw new IOException("Invalid grouped removal part count.");
        ByteArrayOutputStream raw = new ByteArrayOutputStream(4 + parts.size() * 16);
        DataOutputStream output = new DataOutputStream(raw);
        output.writeInt(parts.size());
        for (ConsumePart part : parts) {
            output.writeLong(part.pointer.key.batchId);
            output.writeInt(part.pointer.key.slot);
            output.writeInt(part.amount);
        }
        output.flush();
        return raw.toByteArray();
    }

    /**
     * The next batch id comes first so replay can raise its counter before the rebuilt batches
     * that follow.
     */
    private byte[] createStatsPayload(long nextBatchId, Map<UUID, PlayerStat> snapshot) throws IOException {
        ByteArrayOutputStream raw = new ByteArrayOutputStream(32 + snapshot.size() * 48);
        DataOutputStream output = new DataOutputStream(raw);
        output.writeLong(nextBatchId);
        output.writeInt(snapshot.size());
        for (Map.Entry<UUID, PlayerStat> entry : snapshot.entrySet()) {
            UUID playerId = entry.getKey();
            PlayerStat stat = entry.getValue();
            output.writeLong(playerId.getMostSignificantBits());
            output.writeLong(playerId.getLeastSignificantBits());
            output.writeLong(stat.total);
            writeString(output, stat.name);
        }
        output.flush();
        return raw.toByteArray();
    }

    /**
     * Counts the positive entries first so the written count equals the entries actually written;
     * names are written with Material.name() and read back with matchMaterial.
     */
    private byte[] createMaterialStatsPayload(Map<Material, Long> snapshot) throws IOException {
        ByteArrayOutputStream raw = new ByteArrayOutputStream(16 + snapshot.size() * 32);
        DataOutputStream output = new DataOutputStream(raw);
        int count = 0;
        for (Long amount : snapshot.values()) {
            if (amount != null && amount > 0L) count++;
        }
        output.writeInt(count);
        for (Map.Entry<Material, Long> entry : snapshot.entrySet()) {
            long amount = entry.getValue() == null ? 0L : entry.getValue();
            if (amount <= 0L) continue;
            writeString(output, entry.getKey().name());
            output.writeLong(amount);
        }
        output.flush();
        return raw.toByteArray();
    }

    /**
     * Stores no amounts of its own; each item's amount lives inside its encoded bytes.
     */
    private byte[] createPendingPayload(UUID pendingId, long timestamp, UUID playerId, String playerName,
            List<IndexedItem> items, List<byte[]> encodedItems) throws IOException {
        ByteArrayOutputStream raw = new ByteArrayOutputStream(Math.max(4096, items.size() * 512));
        DataOutputStream output = new DataOutputStream(raw);
        output.writeLong(pendingId.getMostSignificantBits());
        output.writeLong(pendingId.getLeastSignificantBits());
        output.writeLong(timestamp);
        output.writeLong(playerId.getMostSignificantBits());
        output.writeLong(playerId.getLeastSignificantBits());
        writeString(output, playerName);
        output.writeInt(items.size());
        for (int index = 0; index < items.size(); index++) {
            output.writeInt(items.get(index).slot);
            byte[] encoded = encodedItems.get(index);
            output.writeInt(encoded.length);
            output.write(encoded);
        }
        output.flush();
        return raw.toByteArray();
    }

    private List<byte[]> encodeItems(List<IndexedItem> items) throws IOException {
        List<byte[]> encoded = new ArrayList<>(items.size());
        for (IndexedItem item : items)
            encoded.add(ItemCodec.encode(item.item).getBytes(StandardCharsets.UTF_8));
        return encoded;
    }

    /**
     * 16-byte id plus 4-byte length, so the nested batch starts 20 bytes into this payload, the
     * offset applyPendingConfirmPayload adds.
     */
    private byte[] createPendingConfirmPayload(UUID pendingId, byte[] batchPayload) throws IOException {
        ByteArrayOutputStream raw = new ByteArrayOutputStream(20 + batchPayload.length);
        DataOutputStream output = new DataOutputStream(raw);
        output.writeLong(pendingId.getMostSignificantBits());
        output.writeLong(pendingId.getLeastSignificantBits());
        output.writeInt(batchPayload.length);
        output.write(batchPayload);
        output.flush();
        return raw.toByteArray();
    }

    private byte[] createUuidPayload(UUID id) throws IOException {
        ByteArrayOutputStream raw = new ByteArrayOutputStream(16);
        DataOutputStream output = new DataOutputStream(raw);
        output.writeLong(id.getMostSignificantBits());
        output.writeLong(id.getLeastSignificantBits());
        output.flush();
        return raw.toByteArray();
    }

    /**
     * A short file or any differing byte makes opening fail, which lets open() fall back to a
     * compaction backup.
     */
    private void verifyHeader() throws IOException {
        if (file.length() < HEADER.length)
            throw new IOException("trash.db is too short to contain a valid header.");
        file.seek(0L);
        for (byte expected : HEADER) {
            if (file.readByte() != expected)
                throw new IOException("trash.db has an unsupported or corrupt header.");
        }
    }

    /**
     * Resets every index, then reads records in order from just after the header. The scan stops
     * at the first record with an unknown tag, a bad or oversized length, a payload past the end,
     * a CRC mismatch or a parse failure, and everything from there on is cut off. A second pass
     * over live pointers then derives unit counts and current material counts. Returns the decoded
     * stacks when grouping is on, otherwise null.
     */
    private Map<ItemPointer, ItemStack> rebuildIndexAndRepairTail() throws IOException {
        itemIndex.clear();
        itemByKey.clear();
        leaderboard.clear();
        collectedEver.clear();
        collectedCurrent.clear();
        pendingById.clear();
        pendingByPlayer.clear();
        activeItemCount = 0L;
        activeUnitCount = 0L;
        nextBatchId = 1L;
        Map<ItemPointer, ItemStack> decodedItems = groupSimilarItems ? new HashMap<ItemPointer, ItemStack>() : null;

        long offset = HEADER.length;
        long validEnd = offset;
        long length = file.length();
        CRC32 recordCrc = new CRC32();

        // Continues only while a complete 12-byte record header still fits in the file.
        while (offset + RECORD_HEADER_SIZE <= length) {
            file.seek(offset);
            int magic = file.readInt();
            int payloadLength = file.readInt();
            int expectedCrc = file.readInt();
            if (!isKnownMagic(magic) || payloadLength <= 0 || payloadLength > MAX_RECORD_SIZE)
                break;
            long payloadOffset = offset + RECORD_HEADER_SIZE;
            if (payloadOffset + payloadLength > length) break;

            byte[] payload = new byte[payloadLength];
            file.readFully(payload);
            recordCrc.reset();
            recordCrc.update(payload);
            if ((int) recordCrc.getValue() != expectedCrc) break;

            try {
                if (magic == BATCH_MAGIC || magic == BATCH_V2_MAGIC) {
                    BatchIndex batch = magic == BATCH_MAGIC
                            ? parseBatchV1Payload(payload, payloadOffset)
                            : parseBatchV2Payload(payload, payloadOffset);
                    // Batch ids must rise strictly, so a repeated or older id ends replay at that
                    // record.
                    if (batch.batchId < nextBatchId)
                        throw new IOException("Unexpected trash batch sequence.");
                    for (ItemPointer pointer : batch.items) {
                        itemIndex.add(pointer);
                        if (itemByKey.put(pointer.key, pointer) != null)
                            throw new IOException("Duplicate trash database item key.");
                        activeItemCount++;
                    }
                    applyLeaderboardBatch(batch.meta, batch.originalAmount);
                    // Decodes every item of the batch, filling in remaining amounts and materials
                    // before later consume records refer to them.
                    applyCollectedEverBatch(batch, decodedItems);
                    nextBatchId = batch.batchId + 1L;
                } else if (magic == REMOVE_MAGIC) {
                    applyRemovalPayload(payload);
                } else if (magic == CONSUME_MAGIC) {
                    applyConsumePayload(payload);
                } else if (magic == STATS_MAGIC) {
                    applyStatsPayload(payload);
                } else if (magic == MATERIAL_STATS_MAGIC) {
                    applyMaterialStatsPayload(payload);
                } else if (magic == PENDING_MAGIC) {
                    applyPendingPayload(payload);
                } else if (magic == PENDING_CONFIRM_MAGIC) {
                    applyPendingConfirmPayload(payload, payloadOffset, decodedItems);
                } else if (magic == PENDING_CANCEL_MAGIC) {
                    applyPendingCancelPayload(payload);
                }
            } catch (IOException | InvalidConfigurationException | RuntimeException error) {
                // The record passed its CRC but cannot be interpreted safely; it is truncated
                // together with any records after it.
                break;
            }

            offset = payloadOffset + payloadLength;
            validEnd = offset;
        }

        // A crash mid-append leaves a partial record; validEnd is the end of the last good record,
        // and cutting there makes the next append start cleanly.
        if (validEnd != length) {
            logger.warning("Recovered trash.db by removing an incomplete or corrupt trailing record.");
            channel.truncate(validEnd);
            channel.force(true);
        }

        try {
            for (ItemPointer pointer : itemIndex) {
                if (pointer.removed) continue;
                ItemStack item = decodedItems == null ? null : decodedItems.get(pointer);
                if (item == null) {
                    item = readItem(pointer);
                } else {
                    // The cached stack still has its stored amount, so it is reset to the amount
                    // left after replayed removals.
                    item.setAmount(pointer.remainingAmount);
                }
                pointer.material = item.getType();
                activeUnitCount += pointer.remainingAmount;
                addMaterialAmount(collectedCurrent, pointer.material, pointer.remainingAmount);
                if (decodedItems != null) decodedItems.put(pointer, item);
            }
        } catch (InvalidConfigurationException error) {
            throw new IOException("Could not decode an active item while rebuilding trash.db.", error);
        }
        compactIndexIfNeeded();

        lastCommittedOffset = validEnd;
        // Puts the position at the end for the next append.
        channel.position(channel.size());
        return decodedItems;
    }

    private boolean isKnownMagic(int magic) {
        return magic == BATCH_MAGIC
                || magic == BATCH_V2_MAGIC
                || magic == REMOVE_MAGIC
                || magic == CONSUME_MAGIC
                || magic == STATS_MAGIC
                || magic == MATERIAL_STATS_MAGIC
                || magic == PENDING_MAGIC
                || magic == PENDING_CONFIRM_MAGIC
                || magic == PENDING_CANCEL_MAGIC;
    }

    /**
     * Older layout with no source byte and no original amount: the source is derived from the
     * player id, and the items are decoded so their amounts can be summed as the original total.
     */
    private BatchIndex parseBatchV1Payload(byte[] payload, long payloadOffset)
            throws IOException, InvalidConfigurationException {
        ByteArrayInputStream raw = new ByteArrayInputStream(payload);
        DataInputStream input = new DataInputStream(raw);
        long batchId = input.readLong();
        long timestamp = input.readLong();
        UUID playerId = new UUID(input.readLong(), input.readLong());
        String playerName = readString(input, raw);
        TrashSource source = isSystemSource(playerId)
                ? TrashSource.AUTO_RECYCLE
                : TrashSource.MANUAL;
        int itemCount = input.readInt();
        return parseBatchItems(payload, payloadOffset, raw, input, batchId, timestamp, playerId,
                playerName, source, itemCount, -1L, true);
    }

    /**
     * Newer layout: carries the source id and original amount, so item bytes are skipped rather
     * than decoded. An original amount below 1 is rejected.
     */
    private BatchIndex parseBatchV2Payload(byte[] payload, long payloadOffset) throws IOException {
        ByteArrayInputStream raw = new ByteArrayInputStream(payload);
        DataInputStream input = new DataInputStream(raw);
        long batchId = input.readLong();
        long timestamp = input.readLong();
        UUID playerId = new UUID(input.readLong(), input.readLong());
        String playerName = readString(input, raw);
        TrashSource source = TrashSource.fromId(input.readByte());
        if (source == null) throw new IOException("Unknown trash source id.");
        long originalAmount = input.readLong();
        int itemCount = input.readInt();
        if (originalAmount < 1L)
            throw new IOException("Invalid original item count in trash batch.");
        try {
            return parseBatchItems(payload, payloadOffset, raw, input, batchId, timestamp,
                    playerId, playerName, source, itemCount, originalAmount, false);
        } catch (InvalidConfigurationException error) {
            throw new IOException("Could not decode trash batch metadata.", error);
        }
    }

    /**
     * Checks batch id at least 1, timestamp non-negative and 1 to 27 items; each slot must be in
     * range and unused, and each length positive and within the remaining bytes. Trailing bytes
     * fail the whole batch. The original amount is the decoded sum or the header value, depending
     * on readItemsToSumAmounts.
     */
    private BatchIndex parseBatchItems(byte[] payload, long payloadOffset,
            ByteArrayInputStream raw, DataInputStream input, long batchId, long timestamp,
            UUID playerId, String playerName, TrashSource source, int itemCount,
            long metadataOriginalAmount, boolean readItemsToSumAmounts)
            throws IOException, InvalidConfigurationException {
        if (batchId < 1L || timestamp < 0L || itemCount < 1 || itemCount > MAX_ITEM_COUNT)
            throw new IOException("Invalid batch metadata.");

        BatchMeta meta = new BatchMeta(batchId, timestamp, playerId, safeName(playerName), source);
        List<ItemPointer> pointers = new ArrayList<>(itemCount);
        boolean[] usedSlots = new boolean[MAX_ITEM_COUNT];
        long sumAmounts = 0L;
        for (int index = 0; index < itemCount; index++) {
            int slot = input.readInt();
            int dataLength = input.readInt();
            if (slot < 0 || slot >= MAX_ITEM_COUNT || dataLength <= 0 || dataLength > raw.available())
                throw new IOException("Invalid stored item metadata.");
            if (usedSlots[slot])
                throw new IOException("Trash batch contains duplicate source slots.");
            usedSlots[slot] = true;
            // Bytes consumed so far, added to the payload's file offset, give the absolute
            // position of the item bytes. Example: payload at 20 with 300 bytes and 250 still
            // unread puts the item at 70.
            long dataOffset = payloadOffset + (payload.length - raw.available());
            if (readItemsToSumAmounts) {
                byte[] itemData = new byte[dataLength];
                input.readFully(itemData);
                ItemStack item = ItemCodec.decode(new String(itemData, StandardCharsets.UTF_8));
                if (item == null || item.getType() == Material.AIR || item.getAmount() <= 0)
                    throw new IOException("Stored item decoded to an invalid stack.");
                sumAmounts += item.getAmount();
            } else {
                skipFully(input, dataLength);
            }
            pointers.add(new ItemPointer(new ItemKey(batchId, slot), dataOffset, dataLength, meta));
        }
        if (raw.available() != 0) throw new IOException("Unexpected bytes at the end of a trash batch.");
        return new BatchIndex(batchId, meta, pointers,
                readItemsToSumAmounts ? sumAmounts : metadataOriginalAmount);
    }

    /**
     * A key that is unknown or already removed is ignored. Units are not touched here because they
     * are derived after replay.
     */
    private void applyRemovalPayload(byte[] payload) throws IOException {
        if (payload.length != 12) throw new IOException("Invalid trash removal record.");
        DataInputStream input = new DataInputStream(new ByteArrayInputStream(payload));
        ItemKey key = new ItemKey(input.readLong(), input.readInt());
        ItemPointer pointer = itemByKey.remove(key);
        if (pointer != null && !pointer.removed) {
            pointer.removed = true;
            pointer.remainingAmount = 0;
            activeItemCount--;
        }
    }

    /**
     * Validates every part before applying any, so a bad record changes nothing before replay
     * stops. Keys repeated within one record are rejected, and amounts cannot exceed what remains.
     * Unit and material counts are derived after the scan.
     */
    private void applyConsumePayload(byte[] payload) throws IOException, InvalidConfigurationException {
        DataInputStream input = new DataInputStream(new ByteArrayInputStream(payload));
        int partCount = input.readInt();
        if (partCount < 1 || partCount > MAX_CONSUME_PARTS
                || payload.length != 4 + partCount * 16)
            throw new IOException("Invalid grouped trash removal record.");

        List<ConsumePart> parts = new ArrayList<>(partCount);
        Set<ItemKey> seen = new HashSet<>(partCount * 2);
        for (int index = 0; index < partCount; index++) {
            ItemKey key = new ItemKey(input.readLong(), input.readInt());
            int amount = input.readInt();
            if (amount <= 0 || !seen.add(key))
                throw new IOException("Invalid grouped trash removal entry.");
            ItemPointer pointer = itemByKey.get(key);
            if (pointer == null || pointer.removed || amount > ensureRemainingAmount(pointer))
                throw new IOException("Grouped trash removal references an unavailable amount.");
            parts.add(new ConsumePart(pointer, amount));
        }
        for (ConsumePart part : parts) {
            ItemPointer pointer = part.pointer;
            pointer.remainingAmount -= part.amount;
            if (pointer.remainingAmount == 0) {
                pointer.removed = true;
                itemByKey.remove(pointer.key);
                activeItemCount--;
            }
        }
    }

    /**
     * Replaces the leaderboard wholesale, with at most 1,000,000 entries. System ids and negative
     * totals fail the record, and zero totals are dropped. Raising nextBatchId to the snapshot
     * value lets the rebuilt batches that follow pass the sequence check.
     */
    private void applyStatsPayload(byte[] payload) throws IOException {
        ByteArrayInputStream raw = new ByteArrayInputStream(payload);
        DataInputStream input = new DataInputStream(raw);
        long payloadNext = input.readLong();
        int count = input.readInt();
        if (payloadNext < 1L || count < 0 || count > 1_000_000)
            throw new IOException("Invalid leaderboard snapshot metadata.");
        Map<UUID, PlayerStat> snapshot = new HashMap<>(Math.max(16, count * 2));
        for (int index = 0; index < count; index++) {
            UUID playerId = new UUID(input.readLong(), input.readLong());
            long total = input.readLong();
            String playerName = readString(input, raw);
            if (total < 0L || isSystemSource(playerId))
                throw new IOException("Invalid leaderboard snapshot entry.");
            if (total > 0L) snapshot.put(playerId, new PlayerStat(safeName(playerName), total));
        }
        if (raw.available() != 0)
            throw new IOException("Unexpected bytes at the end of a leaderboard snapshot.");
        leaderboard.clear();
        leaderboard.putAll(snapshot);
        nextBatchId = Math.max(nextBatchId, payloadNext);
    }

    /**
     * Only manual batches from non-system players count. The total saturates at Long.MAX_VALUE,
     * and the stored name is updated to the batch's name.
     */
    private void applyLeaderboardBatch(BatchMeta meta, long originalAmount) {
        if (meta.source != TrashSource.MANUAL || isSystemSource(meta.playerId)
                || originalAmount <= 0L) return;
        PlayerStat stat = leaderboard.get(meta.playerId);
        if (stat == null) {
            leaderboard.put(meta.playerId, new PlayerStat(meta.playerName, originalAmount));
        } else {
            stat.total = safeAdd(stat.total, originalAmount);
            stat.name = meta.playerName;
        }
    }

    /**
     * Live path: counts from the caller's stacks, so nothing is decoded.
     */
    private void applyCollectedEver(List<IndexedItem> items) {
        for (IndexedItem item : items) {
            addMaterialAmount(collectedEver, item.item.getType(), item.item.getAmount());
        }
    }

    /**
     * Replay path: decodes each stored item to learn its material and amount, sets an unset
     * remaining amount, and caches the stack for later passes when a map is given.
     */
    private void applyCollectedEverBatch(BatchIndex batch, Map<ItemPointer, ItemStack> decodedItems)
            throws IOException, InvalidConfigurationException {
        for (ItemPointer pointer : batch.items) {
            ItemStack item = readStoredItem(pointer);
            pointer.material = item.getType();
            if (pointer.remainingAmount < 0) pointer.remainingAmount = item.getAmount();
            addMaterialAmount(collectedEver, item.getType(), item.getAmount());
            if (decodedItems != null) decodedItems.put(pointer, item);
        }
    }

    /**
     * The count cannot exceed the number of Material constants, and a name matchMaterial does not
     * recognise fails the record.
     */
    private void applyMaterialStatsPayload(byte[] payload) throws IOException {
        ByteArrayInputStream raw = new ByteArrayInputStream(payload);
        DataInputStream input = new DataInputStream(raw);
        int count = input.readInt();
        if (count < 0 || count > Material.values().length)
            throw new IOException("Invalid collected-item statistics snapshot.");
        Map<Material, Long> snapshot = new HashMap<>(Math.max(16, count * 2));
        for (int index = 0; index < count; index++) {
            String name = readString(input, raw);
            long amount = input.readLong();
            Material material = Material.matchMaterial(name);
            if (material == null || amount < 0L)
                throw new IOException("Invalid collected-item statistics entry.");
            if (amount > 0L) snapshot.put(material, amount);
        }
        if (raw.available() != 0)
            throw new IOException("Unexpected bytes at the end of collected-item statistics.");
        collectedEver.clear();
        collectedEver.putAll(snapshot);
    }

    /**
     * A repeated pending id, or a second pending entry for one player, ends replay at this record.
     */
    private void applyPendingPayload(byte[] payload) throws IOException, InvalidConfigurationException {
        PendingRecord pending = parsePendingPayload(payload);
        if (pendingById.put(pending.id, pending) != null)
            throw new IOException("Duplicate pending trash confirmation id.");
        if (pendingByPlayer.put(pending.playerId, pending.id) != null)
            throw new IOException("Player has more than one pending trash confirmation.");
    }

    /**
     * The nested length must cover exactly the rest of the payload, and the pending entry must
     * already exist from an earlier pending record. The nested batch is then indexed just as a
     * plain batch is during replay, and the pending entry is cleared.
     */
    private void applyPendingConfirmPayload(byte[] payload, long payloadOffset,
            Map<ItemPointer, ItemStack> decodedItems)
            throws IOException, InvalidConfigurationException {
        ByteArrayInputStream raw = new ByteArrayInputStream(payload);
        DataInputStream input = new DataInputStream(raw);
        UUID pendingId = new UUID(input.readLong(), input.readLong());
        int nestedLength = input.readInt();
        if (nestedLength <= 0 || nestedLength != raw.available())
            throw new IOException("Invalid pending-confirmation record.");
        byte[] nestedPayload = new byte[nestedLength];
        input.readFully(nestedPayload);
        PendingRecord pending = pendingById.get(pendingId);
        if (pending == null)
            throw new IOException("Pending confirmation references an unavailable submission.");

        // The nested batch follows the 16-byte id and the 4-byte length.
        BatchIndex batch = parseBatchV2Payload(nestedPayload, payloadOffset + 20L);
        if (batch.batchId < nextBatchId)
            throw new IOException("Unexpected confirmed trash batch sequence.");
        for (ItemPointer pointer : batch.items) {
            itemIndex.add(pointer);
            if (itemByKey.put(pointer.key, pointer) != null)
                throw new IOException("Duplicate confirmed trash database item key.");
            activeItemCount++;
        }
        applyLeaderboardBatch(batch.meta, batch.originalAmount);
        applyCollectedEverBatch(batch, decodedItems);
        nextBatchId = batch.batchId + 1L;
        removePending(pendingId);
    }

    /**
     * An unknown id is a no-op, because removePending ignores it.
     */
    private void applyPendingCancelPayload(byte[] payload) throws IOException {
        if (payload.length != 16) throw new IOException("Invalid pending-trash cancellation record.");
        DataInputStream input = new DataInputStream(new ByteArrayInputStream(payload));
        removePending(new UUID(input.readLong(), input.readLong()));
    }

    /**
     * Keeps the raw encoded bytes for reuse at confirmation and compaction, and also decodes them
     * so invalid stacks fail replay here.
     */
    private PendingRecord parsePendingPayload(byte[] payload) throws IOException, InvalidConfigurationException {
        ByteArrayInputStream raw = new ByteArrayInputStream(payload);
        DataInputStream input = new DataInputStream(raw);
        UUID pendingId = new UUID(input.readLong(), input.readLong());
        long timestamp = input.readLong();
        UUID playerId = new UUID(input.readLong(), input.readLong());
        String playerName = readString(input, raw);
        int itemCount = input.readInt();
        if (timestamp < 0L || itemCount < 1 || itemCount > MAX_ITEM_COUNT)
            throw new IOException("Invalid pending trash metadata.");
        boolean[] usedSlots = new boolean[MAX_ITEM_COUNT];
        List<IndexedItem> items = new ArrayList<>(itemCount);
        List<byte[]> encodedItems = new ArrayList<>(itemCount);
        for (int index = 0; index < itemCount; index++) {
            int slot = input.readInt();
            int dataLength = input.readInt();
            if (slot < 0 || slot >= MAX_ITEM_COUNT || usedSlots[slot]
                    || dataLength <= 0 || dataLength > raw.available())
                throw new IOException("Invalid pending trash item.");
            usedSlots[slot] = true;
            byte[] itemData = new byte[dataLength];
            input.readFully(itemData);
            encodedItems.add(itemData);
            ItemStack item = ItemCodec.decode(new String(itemData, StandardCharsets.UTF_8));
            if (item == null || item.getType() == Material.AIR || item.getAmount() <= 0)
                throw new IOException("Pending trash item decoded to an invalid stack.");
            items.add(new IndexedItem(slot, item));
        }
        if (raw.available() != 0) throw new IOException("Unexpected bytes at the end of pending trash data.");
        return new PendingRecord(pendingId, timestamp, playerId, safeName(playerName), items, encodedItems);
    }

    /**
     * Clones each stack so callers cannot change the stored record.
     */
    private PendingSubmission snapshotPending(PendingRecord pending) {
        List<ItemStack> items = new ArrayList<>(pending.items.size());
        for (IndexedItem indexedItem : pending.items) items.add(indexedItem.item.clone());
        return new PendingSubmission(pending.id, pending.playerId, pending.playerName,
                pending.timestamp, items);
    }

    /**
     * Clears the player mapping only while it still points at this id.
     */
    private void removePending(UUID pendingId) {
        PendingRecord pending = pendingById.remove(pendingId);
        if (pending != null && pendingId.equals(pendingByPlayer.get(pending.playerId)))
            pendingByPlayer.remove(pending.playerId);
    }

    private List<IndexedItem> cloneIndexedItems(List<IndexedItem> source) {
        List<IndexedItem> copies = new ArrayList<>(source.size());
        for (IndexedItem item : source) copies.add(new IndexedItem(item.slot, item.item.clone()));
        return copies;
    }

    /**
     * Null, AIR and zero amounts are ignored. A negative amount larger than the stored value
     * clamps to zero instead of going below: 5 with -8 gives 0, and the entry is removed. Entries
     * are stored only while positive, and sums saturate.
     */
    private void addMaterialAmount(Map<Material, Long> target, Material material, long amount) {
        if (material == null || material == Material.AIR || amount == 0L) return;
        Long current = target.get(material);
        long previous = current == null ? 0L : current;
        long updated = amount < 0L && previous < -amount ? 0L : safeAdd(previous, amount);
        if (updated <= 0L) target.remove(material);
        else target.put(material, updated);
    }

    private void rebuildGroups() throws IOException, InvalidConfigurationException {
        rebuildGroups(null);
    }

    /**
     * Reinserts live pointers oldest first, so each bucket ends up in list order by its newest
     * pointer. Every pointer's bucket link is reset first, and stacks are read from disk unless
     * cached.
     */
    private void rebuildGroups(Map<ItemPointer, ItemStack> decodedItems)
            throws IOException, InvalidConfigurationException {
        clearGroups();
        for (ItemPointer pointer : itemIndex) {
            pointer.group = null;
            if (pointer.removed) continue;
            ItemStack item = decodedItems == null ? null : decodedItems.get(pointer);
            if (item == null) item = readItem(pointer);
            addPointerToGroup(pointer, item);
        }
    }

    /**
     * Also detaches every pointer, so nothing keeps a link to a discarded bucket.
     */
    private void clearGroups() {
        groupsByMaterial.clear();
        groupsById.clear();
        groupHead = null;
        groupTail = null;
        groupedStackCount = 0L;
        for (ItemPointer pointer : itemIndex) pointer.group = null;
    }

    /**
     * A new bucket stores a clone with amount 1 as its prototype, plus the stack's max size.
     * Adding the pointer's units changes groupedStackCount by the stack difference: max 64 with
     * total 60 is 1 stack, and adding 10 makes 70, which is 2. The bucket then moves to the tail
     * as newest.
     */
    private void addPointerToGroup(ItemPointer pointer, ItemStack item) {
        GroupBucket group = findGroup(item);
        if (group == null) {
            ItemStack prototype = item.clone();
            prototype.setAmount(1);
            group = new GroupBucket(nextGroupId++, prototype, safeMaxStackSize(item));
            groupsById.put(group.id, group);
            List<GroupBucket> materialGroups = groupsByMaterial.get(item.getType());
            if (materialGroups == null) {
                materialGroups = new ArrayList<>(1);
                groupsByMaterial.put(item.getType(), materialGroups);
            }
            materialGroups.add(group);
            appendGroup(group);
        }

        long oldStacks = stackCount(group.totalAmount, group.maxStackSize);
        group.totalAmount += pointer.remainingAmount;
        group.pointers.add(pointer);
        group.addMeta(pointer.meta);
        pointer.group = group;
        group.revision++;
        long newStacks = stackCount(group.totalAmount, group.maxStackSize);
        groupedStackCount += newStacks - oldStacks;
        moveGroupToTail(group);
    }

    /**
     * Linear scan over the material's buckets; Bukkit's isSimilar compares everything except
     * amount.
     */
    private GroupBucket findGroup(ItemStack item) {
        List<GroupBucket> materialGroups = groupsByMaterial.get(item.getType());
        if (materialGroups == null) return null;
        for (GroupBucket group : materialGroups) {
            if (group.prototype.isSimilar(item)) return group;
        }
        return null;
    }

    /**
     * Removes the pointer's whole remaining amount from its bucket, if it has one, and from every
     * counter; used after a raw removal record has been written.
     */
    private void removePointerAfterCommit(ItemPointer pointer) {
        GroupBucket group = pointer.group;
        if (group != null) {
            long oldStacks = stackCount(group.totalAmount, group.maxStackSize);
            group.totalAmount -= pointer.remainingAmount;
            removePointerFromGroup(group, pointer);
            group.revision++;
            long newStacks = stackCount(group.totalAmount, group.maxStackSize);
            groupedStackCount += newStacks - oldStacks;
            pointer.group = null;
            if (group.totalAmount == 0L) removeGroup(group);
        }
        activeUnitCount -= pointer.remainingAmount;
        addMaterialAmount(collectedCurrent, pointer.material, -pointer.remainingAmount);
        pointer.removed = true;
        pointer.remainingAmount = 0;
        itemByKey.remove(pointer.key);
        activeItemCount--;
    }

    /**
     * Takes the pointer out of the bucket and its tallies. The list is ordered by each bucket's
     * newest file offset, so only losing the newest pointer can move the bucket, and an emptied
     * bucket is left for the caller to remove.
     */
    private void removePointerFromGroup(GroupBucket group, ItemPointer pointer) {
        int lastIndex = group.pointers.size() - 1;
        boolean newest = lastIndex >= 0 && group.pointers.get(lastIndex) == pointer;
        if (newest)
            group.pointers.remove(lastIndex);
        else
            group.pointers.remove(pointer);
        group.removeMeta(pointer.meta);
        // Without its newest entry the group moves back behind the groups with newer entries, as
        // rebuildGroups would order it.
        if (!newest || group.pointers.isEmpty()) return;
        GroupBucket before = group.previous;
        while (before != null && latestOffset(before) > latestOffset(group)) before = before.previous;
        if (before == group.previous) return;
        unlinkGroup(group);
        group.previous = before;
        group.next = before == null ? groupHead : before.next;
        if (group.next != null) group.next.previous = group;
        if (before != null) before.next = group;
        else groupHead = group;
    }

    /**
     * Pointers are appended in file order, so the last one has the highest offset; callers ensure
     * the bucket is not empty.
     */
    private static long latestOffset(GroupBucket group) {
        return group.pointers.get(group.pointers.size() - 1).dataOffset;
    }

    private void appendGroup(GroupBucket group) {
        group.previous = groupTail;
        group.next = null;
        if (groupTail != null) groupTail.next = group;
        else groupHead = group;
        groupTail = group;
    }

    private void moveGroupToTail(GroupBucket group) {
        if (groupTail == group) return;
        unlinkGroup(group);
        appendGroup(group);
    }

    private void removeGroup(GroupBucket group) {
        unlinkGroup(group);
        groupsById.remove(group.id);
        List<GroupBucket> materialGroups = groupsByMaterial.get(group.prototype.getType());
        if (materialGroups != null) {
            materialGroups.remove(group);
            if (materialGroups.isEmpty()) groupsByMaterial.remove(group.prototype.getType());
        }
    }

    /**
     * The head and tail checks keep an unlinked bucket, whose links are both null, from clearing
     * them.
     */
    private void unlinkGroup(GroupBucket group) {
        GroupBucket previous = group.previous;
        GroupBucket next = group.next;
        if (previous != null) previous.next = next;
        else if (groupHead == group) groupHead = next;
        if (next != null) next.previous = previous;
        else if (groupTail == group) groupTail = previous;
        group.previous = null;
        group.next = null;
    }

    /**
     * Ceiling division: 130 units at 64 per stack gives (130 + 63) / 64 = 3.
     */
    private long stackCount(long amount, int maxStackSize) {
        if (amount <= 0L) return 0L;
        return (amount + maxStackSize - 1L) / maxStackSize;
    }

    /**
     * Falls back to the material's limit and never returns less than 1, so stackCount never
     * divides by zero.
     */
    private int safeMaxStackSize(ItemStack item) {
        int maxStackSize = item.getMaxStackSize();
        if (maxStackSize > 0) return maxStackSize;
        return Math.max(1, item.getType().getMaxStackSize());
    }

    /**
     * Rejects null, AIR or non-positive stacks, and slots outside 0..26 or used twice. Nothing has
     * been written at this point, so items are safe to return. An empty list is rejected too.
     */
    private void validateItems(List<IndexedItem> items) throws StorageException {
        if (items.isEmpty())
            throw new StorageException("Trash batch contains no item stacks.", true);
        if (items.size() > MAX_ITEM_COUNT)
            throw new StorageException("Trash batch contains more than "
                    + MAX_ITEM_COUNT + " item stacks.", true);
        boolean[] usedSlots = new boolean[MAX_ITEM_COUNT];
        for (IndexedItem indexedItem : items) {
            if (indexedItem == null || indexedItem.item == null
                    || indexedItem.item.getType() == Material.AIR || indexedItem.item.getAmount() <= 0)
                throw new StorageException("Trash batch contains an invalid item stack.", true);
            if (indexedItem.slot < 0 || indexedItem.slot >= MAX_ITEM_COUNT || usedSlots[indexedItem.slot])
                throw new StorageException("Trash batch contains invalid or duplicate source slots.", true);
            usedSlots[indexedItem.slot] = true;
        }
    }

    /**
     * First fit: each stack's units are poured into earlier similar accumulators until they hold a
     * full stack, and any rest starts a new accumulator that keeps the source slot. Example with
     * max 64: dirt 40 in slot 0 and dirt 40 in slot 1 become 64 in slot 0 and 16 in slot 1. Input
     * stacks are not modified; changed amounts go into clones.
     */
    private List<IndexedItem> coalesceBatch(List<IndexedItem> source) {
        List<MergeAccumulator> merged = new ArrayList<>(source.size());
        for (IndexedItem indexedItem : source) {
            ItemStack item = indexedItem.item;
            int remaining = item.getAmount();
            int maxStack = safeMaxStackSize(item);
            for (MergeAccumulator accumulator : merged) {
                if (remaining <= 0) break;
                if (!accumulator.prototype.isSimilar(item) || accumulator.amount >= maxStack) continue;
                int space = maxStack - accumulator.amount;
                int moved = Math.min(remaining, space);
                accumulator.amount += moved;
                remaining -= moved;
            }
            if (remaining > 0) merged.add(new MergeAccumulator(indexedItem.slot, item, remaining));
        }

        // When nothing merged, the original list comes back so confirmPending can recognise it and
        // reuse the stored encodings.
        if (merged.size() == source.size()) {
            boolean identical = true;
            for (int index = 0; index < merged.size(); index++) {
                MergeAccumulator accumulator = merged.get(index);
                if (accumulator.amount != source.get(index).item.getAmount()
                        || accumulator.sourceSlot != source.get(index).slot) {
                    identical = false;
                    break;
                }
            }
            if (identical) return source;
        }

        List<IndexedItem> result = new ArrayList<>(merged.size());
        for (MergeAccumulator accumulator : merged) {
            // An unchanged amount reuses the input stack itself; only changed amounts get a clone.
            ItemStack item = accumulator.amount == accumulator.prototype.getAmount()
                    ? accumulator.prototype : accumulator.prototype.clone();
            if (item != accumulator.prototype) item.setAmount(accumulator.amount);
            result.add(new IndexedItem(accumulator.sourceSlot, item));
        }
        return result;
    }

    /**
     * Saturates rather than overflowing.
     */
    private long totalAmount(List<IndexedItem> items) {
        long total = 0L;
        for (IndexedItem item : items) total = safeAdd(total, item.item.getAmount());
        return total;
    }

    /**
     * Slots have already been checked to lie in 0..26, so direct indexing stays within the array.
     */
    private ItemStack[] mapItemsBySlot(List<IndexedItem> items) {
        ItemStack[] mapped = new ItemStack[MAX_ITEM_COUNT];
        for (IndexedItem item : items) mapped[item.slot] = item.item;
        return mapped;
    }

    /**
     * Prunes removed pointers only when there are at least 256 entries and fewer than half are
     * live: 300 entries with 149 live are pruned, with 150 live they are kept. File order is
     * preserved.
     */
    private void compactIndexIfNeeded() {
        if (itemIndex.size() < 256 || activeItemCount * 2L >= itemIndex.size()) return;
        List<ItemPointer> compacted = new ArrayList<>((int) Math.min(activeItemCount, Integer.MAX_VALUE));
        for (ItemPointer pointer : itemIndex) {
            if (!pointer.removed) compacted.add(pointer);
        }
        itemIndex.clear();
        itemIndex.addAll(compacted);
    }

    /**
     * Snapshots the expected totals, then writes to a temp file: header, leaderboard and material
     * base snapshots, pending records, and the live items rebuilt as new batches numbered from
     * nextBatchId. The current file becomes the backup, the temp file becomes the database, and
     * the reopened totals must match. On any error or mismatch the backup is restored and
     * reopened.
     */
    private void compactInternal() throws StorageException {
        Map<UUID, Long> expectedLeaderboard = leaderboardTotals();
        Map<Material, Long> expectedCollected = new HashMap<>(collectedEver);
        Map<Material, Long> expectedCurrent = new HashMap<>(collectedCurrent);
        long expectedUnits = activeUnitCount;
        long nextId = nextBatchId;
        // Base stats are today's totals minus what replaying the rebuilt batches will add back.
        // Example: a player total of 100 with 30 units still live gives a base of 70, and replay
        // adds the 30 back.
        Map<UUID, PlayerStat> baseLeaderboard = compactBaseStats();
        Map<Material, Long> baseCollected = compactBaseMaterialStats();
        // Clears a temp file left by an earlier failed run.
        deleteQuietly(compactTempFile);

        try (RandomAccessFile temp = new RandomAccessFile(compactTempFile, "rw")) {
            FileChannel out = temp.getChannel();
            temp.write(HEADER);
            writeRecord(out, STATS_MAGIC, createStatsPayload(nextId, baseLeaderboard));
            writeRecord(out, MATERIAL_STATS_MAGIC, createMaterialStatsPayload(baseCollected));
            for (PendingRecord pending : pendingById.values())
                writeRecord(out, PENDING_MAGIC, createPendingPayload(pending.id, pending.timestamp,
                        pending.playerId, pending.playerName, pending.items, pending.encodedItems));
            long compactedBatchId = nextId;
            BatchMeta currentMeta = null;
            List<IndexedItem> current = new ArrayList<>(MAX_ITEM_COUNT);
            for (ItemPointer pointer : itemIndex) {
                if (pointer.removed) continue;
                // A new rebuilt batch starts when the source batch changes or 27 items are
                // reached, so items from different batches never share one.
                if (currentMeta != null && (currentMeta.batchId != pointer.meta.batchId
                        || current.size() == MAX_ITEM_COUNT)) {
                    writeCompactedBatch(out, compactedBatchId++, currentMeta, current);
                    current.clear();
                }
                if (current.isEmpty()) currentMeta = pointer.meta;
                ItemStack item = readItem(pointer);
                // Slots are renumbered from 0 within each rebuilt batch, and each stack carries
                // its remaining amount.
                current.add(new IndexedItem(current.size(), item));
            }
            if (!current.isEmpty() && currentMeta != null)
                writeCompactedBatch(out, compactedBatchId, currentMeta, current);
            out.force(true);
        } catch (IOException | InvalidConfigurationException | RuntimeException error) {
            deleteQuietly(compactTempFile);
            throw new StorageException("Could not create a compacted trash database.", error, false);
        }

        // Handles are closed before the files are renamed.
        closeHandles();
        try {
            deleteQuietly(compactBackupFile);
            // The old file stays as the backup until the reopened database passes verification.
            if (databaseFile.exists()) moveReplace(databaseFile, compactBackupFile);
            moveReplace(compactTempFile, databaseFile);
            openCurrentDatabase();
            // Compares live units, positive leaderboard totals and both material maps against the
            // values captured before writing.
            if (activeUnitCount != expectedUnits || !leaderboardTotals().equals(expectedLeaderboard)
                    || !collectedEver.equals(expectedCollected)
                    || !collectedCurrent.equals(expectedCurrent))
                throw new IOException("Compacted database verification failed.");
            deleteQuietly(compactBackupFile);
            healthy = true;
        } catch (IOException | RuntimeException error) {
            closeHandles();
            // Restoring throws when no backup exists, and the repository is then left unhealthy.
            try {
                restoreBackupFile();
                openCurrentDatabase();
                healthy = true;
            } catch (IOException restoreError) {
                healthy = false;
                error.addSuppressed(restoreError);
            }
            throw new StorageException("Trash database compaction failed. The previous database was restored when possible.", error, false);
        } finally {
            deleteQuietly(compactTempFile);
        }
    }

    /**
     * Keeps the original batch's time, player and source under a new id, with the summed current
     * amounts as its original amount.
     */
    private void writeCompactedBatch(FileChannel out, long batchId, BatchMeta source, List<IndexedItem> items)
            throws IOException {
        writeRecord(out, BATCH_V2_MAGIC, createBatchV2Payload(new BatchMeta(batchId, source.timestamp,
                source.playerId, source.playerName, source.source), totalAmount(items), items));
    }

    /**
     * Copies each PlayerStat so the live leaderboard is untouched, then subtracts the remaining
     * amounts of live manual items. Totals reaching zero are dropped; replay recreates them from
     * the batches.
     */
    private Map<UUID, PlayerStat> compactBaseStats() {
        Map<UUID, PlayerStat> result = new HashMap<>(leaderboard.size() * 2 + 1);
        for (Map.Entry<UUID, PlayerStat> entry : leaderboard.entrySet())
            result.put(entry.getKey(), new PlayerStat(entry.getValue().name, entry.getValue().total));
        for (ItemPointer pointer : itemIndex) {
            if (pointer.removed || pointer.meta.source != TrashSource.MANUAL
                    || isSystemSource(pointer.meta.playerId)) continue;
            PlayerStat stat = result.get(pointer.meta.playerId);
            if (stat == null) continue;
            stat.total = Math.max(0L, stat.total - pointer.remainingAmount);
            if (stat.total == 0L) result.remove(pointer.meta.playerId);
        }
        return result;
    }

    /**
     * Same idea for lifetime material counts; addMaterialAmount clamps at zero and removes emptied
     * entries.
     */
    private Map<Material, Long> compactBaseMaterialStats() {
        Map<Material, Long> result = new HashMap<>(collectedEver);
        for (ItemPointer pointer : itemIndex) {
            if (!pointer.removed && pointer.material != null && pointer.remainingAmount > 0)
                addMaterialAmount(result, pointer.material, -pointer.remainingAmount);
        }
        return result;
    }

    /**
     * Positive totals only, so the comparison after compaction ignores dropped zero entries.
     */
    private Map<UUID, Long> leaderboardTotals() {
        Map<UUID, Long> totals = new HashMap<>(leaderboard.size() * 2 + 1);
        for (Map.Entry<UUID, PlayerStat> entry : leaderboard.entrySet()) {
            if (entry.getValue().total > 0L) totals.put(entry.getKey(), entry.getValue().total);
        }
        return totals;
    }

    /**
     * Does not force; compactInternal forces the temp file once after the last record.
     */
    private void writeRecord(FileChannel out, int magic, byte[] payload) throws IOException {
        CRC32 crc = new CRC32();
        crc.update(payload);
        ByteBuffer header = ByteBuffer.allocate(RECORD_HEADER_SIZE);
        header.putInt(magic);
        header.putInt(payload.length);
        header.putInt((int) crc.getValue());
        header.flip();
        writeFully(out, header);
        writeFully(out, ByteBuffer.wrap(payload));
    }

    /**
     * FileChannel.write may write fewer bytes than remain, so it loops until the buffer is
     * drained.
     */
    private static void writeFully(FileChannel out, ByteBuffer buffer) throws IOException {
        while (buffer.hasRemaining()) out.write(buffer);
    }

    /**
     * Acts only when the database file is missing, for example after a crash between the two
     * renames. The backup, which is the previous database, is preferred over the temp file.
     */
    private void recoverCompactionFiles() throws IOException {
        if (!databaseFile.exists()) {
            if (compactBackupFile.isFile()) moveReplace(compactBackupFile, databaseFile);
            else if (compactTempFile.isFile()) moveReplace(compactTempFile, databaseFile);
        }
    }

    /**
     * Deletes whatever is at the database path, since a failed compacted file must not stay there,
     * then moves the backup into place.
     */
    private void restoreBackupFile() throws IOException {
        if (!compactBackupFile.isFile()) throw new IOException("No compaction backup is available.");
        if (databaseFile.exists() && !databaseFile.delete())
            throw new IOException("Could not remove the failed compacted database.");
        moveReplace(compactBackupFile, databaseFile);
    }

    /**
     * Uses an atomic replace where the file system supports it and a plain replacing move
     * otherwise.
     */
    private static void moveReplace(File source, File target) throws IOException {
        try {
            Files.move(source.toPath(), target.toPath(), StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING);
        } catch (AtomicMoveNotSupportedException ignored) {
            Files.move(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Errors are logged, and both handles are set to null either way.
     */
    private void closeHandles() {
        if (channel != null) {
            try { channel.close(); } catch (IOException error) {
                logger.log(Level.WARNING, "Could not close the trash database channel cleanly.", error);
            }
            channel = null;
        }
        if (file != null) {
            try { file.close(); } catch (IOException error) {
                logger.log(Level.WARNING, "Could not close the trash database file cleanly.", error);
            }
            file = null;
        }
    }

    /**
     * Truncates a partial append back to the last committed end, forces that, and resets the
     * position. Returns false when there is no channel or the truncate fails.
     */
    private boolean rollbackAppendQuietly() {
        if (channel == null) return false;
        try {
            channel.truncate(lastCommittedOffset);
            channel.force(true);
            channel.position(lastCommittedOffset);
            return true;
        } catch (IOException error) {
            logger.log(Level.SEVERE, "Could not roll back a failed trash database append.", error);
            return false;
        }
    }

    private void ensureHealthy() throws StorageException {
        if (!healthy || file == null || channel == null)
            throw new StorageException("Trash database is not available.", false);
    }

    private long removalAmount(Map<ItemPointer, Integer> removals) {
        long total = 0L;
        for (Integer amount : removals.values()) total = safeAdd(total, Math.max(0, amount));
        return total;
    }

    /**
     * 86,400,000 ms per day, so 30 days is 2,592,000,000 ms; results too large saturate at
     * Long.MAX_VALUE.
     */
    private long safeDaysToMillis(int days) {
        long millisPerDay = 24L * 60L * 60L * 1000L;
        return days > Long.MAX_VALUE / millisPerDay ? Long.MAX_VALUE : days * millisPerDay;
    }

    /**
     * Saturates only on positive overflow; negative addends are added as given.
     */
    private static long safeAdd(long first, long second) {
        if (second > 0L && first > Long.MAX_VALUE - second) return Long.MAX_VALUE;
        return first + second;
    }

    private static boolean isSystemSource(UUID playerId) {
        return playerId == null || AUTO_RECYCLE_UUID.equals(playerId)
                || LEGACY_AUTO_RECYCLE_UUID.equals(playerId)
                || MOB_RECYCLE_UUID.equals(playerId);
    }

    /**
     * Trims the name, maps null or blank to "Unknown", and cuts it to 64 UTF-16 characters.
     */
    private static String safeName(String name) {
        String result = name == null || name.trim().isEmpty() ? "Unknown" : name.trim();
        return result.length() > 64 ? result.substring(0, 64) : result;
    }

    private static void deleteQuietly(File file) {
        if (file != null && file.exists()) {
            try { Files.deleteIfExists(file.toPath()); } catch (IOException ignored) { }
        }
    }

    /**
     * Int length prefix followed by the UTF-8 bytes; readString reads the same form back.
     */
    private static void writeString(DataOutputStream output, String value) throws IOException {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        output.writeInt(bytes.length);
        output.write(bytes);
    }

    /**
     * The length must be non-negative, fit in the unread bytes and not exceed 65535, so a corrupt
     * length fails instead of allocating a huge array.
     */
    private static String readString(DataInputStream input, ByteArrayInputStream raw) throws IOException {
        int length = input.readInt();
        if (length < 0 || length > raw.available() || length > 65535)
            throw new IOException("Invalid string length in trash database.");
        byte[] bytes = new byte[length];
        input.readFully(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /**
     * skipBytes may skip fewer bytes than asked, so it loops, and a zero return means the payload
     * ended early.
     */
    private static void skipFully(DataInputStream input, int length) throws IOException {
        int remaining = length;
        while (remaining > 0) {
            int skipped = input.skipBytes(remaining);
            if (skipped <= 0) throw new EOFException("Unexpected end of trash database record.");
            remaining -= skipped;
        }
    }

    /**
     * A stack paired with its source slot, which must be 0..26 and unique within a batch; the
     * stack is held as given, not copied.
     */
    public static final class IndexedItem {
        private final int slot;
        private final ItemStack item;

        public IndexedItem(int slot, ItemStack item) {
            this.slot = slot;
            this.item = item;
        }

        public int getSlot() { return slot; }
        public ItemStack getItem() { return item; }
    }

    public static final class PageData {
        private final long totalEntries;
        private final List<StoredTrashItem> items;

        private PageData(long totalEntries, List<StoredTrashItem> items) {
            this.totalEntries = totalEntries;
            this.items = items;
        }

        public long getTotalEntries() { return totalEntries; }
        public List<StoredTrashItem> getItems() { return items; }
    }

    public static final class LeaderboardEntry {
        private final UUID playerId;
        private final String playerName;
        private final long totalItems;

        private LeaderboardEntry(UUID playerId, String playerName, long totalItems) {
            this.playerId = playerId;
            this.playerName = playerName;
            this.totalItems = totalItems;
        }

        public UUID getPlayerId() { return playerId; }
        public String getPlayerName() { return playerName; }
        public long getTotalItems() { return totalItems; }
    }

    /**
     * Stored stacks sit in an unmodifiable list, and getItems hands out fresh clones on each call.
     */
    public static final class PendingSubmission {
        private final UUID id;
        private final UUID playerId;
        private final String playerName;
        private final long timestamp;
        private final List<ItemStack> items;

        private PendingSubmission(UUID id, UUID playerId, String playerName, long timestamp,
                List<ItemStack> items) {
            this.id = id;
            this.playerId = playerId;
            this.playerName = playerName;
            this.timestamp = timestamp;
            this.items = Collections.unmodifiableList(items);
        }

        public UUID getId() { return id; }
        public UUID getPlayerId() { return playerId; }
        public String getPlayerName() { return playerName; }
        public long getTimestamp() { return timestamp; }
        public List<ItemStack> getItems() {
            List<ItemStack> copies = new ArrayList<>(items.size());
            for (ItemStack item : items) copies.add(item.clone());
            return copies;
        }
    }

    public static final class RepositoryInfo {
        private final long fileSize;
        private final long rawStacks;
        private final long itemUnits;
        private final long visibleStacks;
        private final int leaderboardPlayers;

        private RepositoryInfo(long fileSize, long rawStacks, long itemUnits, long visibleStacks,
                int leaderboardPlayers) {
            this.fileSize = fileSize;
            this.rawStacks = rawStacks;
            this.itemUnits = itemUnits;
            this.visibleStacks = visibleStacks;
            this.leaderboardPlayers = leaderboardPlayers;
        }

        public long getFileSize() { return fileSize; }
        public long getRawStacks() { return rawStacks; }
        public long getItemUnits() { return itemUnits; }
        public long getVisibleStacks() { return visibleStacks; }
        public int getLeaderboardPlayers() { return leaderboardPlayers; }
    }

    /**
     * Negative limits clamp to zero, meaning off. The policy is enabled when any limit is
     * positive; compactAfterCleanup alone does not enable it.
     */
    public static final class RetentionPolicy {
        private final long maxStoredItems;
        private final long maxDatabaseBytes;
        private final int deleteAfterDays;
        private final boolean compactAfterCleanup;

        public RetentionPolicy(long maxStoredItems, long maxDatabaseBytes, int deleteAfterDays,
                boolean compactAfterCleanup) {
            this.maxStoredItems = Math.max(0L, maxStoredItems);
            this.maxDatabaseBytes = Math.max(0L, maxDatabaseBytes);
            this.deleteAfterDays = Math.max(0, deleteAfterDays);
            this.compactAfterCleanup = compactAfterCleanup;
        }

        public boolean isEnabled() {
            return maxStoredItems > 0L || maxDatabaseBytes > 0L || deleteAfterDays > 0;
        }
    }

    public static final class RetentionResult {
        private final long unitsRemovedByLimits;
        private final long unitsRemoved;
        private final long bytesBefore;
        private final long bytesAfter;
        private final boolean compacted;

        public RetentionResult(long unitsRemovedByLimits, long unitsRemoved, long bytesBefore,
                long bytesAfter, boolean compacted) {
            this.unitsRemovedByLimits = unitsRemovedByLimits;
            this.unitsRemoved = unitsRemoved;
            this.bytesBefore = bytesBefore;
            this.bytesAfter = bytesAfter;
            this.compacted = compacted;
        }

        /**
         * Reports the larger of the drop in live units and the units the passes committed.
         */
        public long getUnitsRemoved() { return Math.max(unitsRemovedByLimits, unitsRemoved); }
        public long getBytesBefore() { return bytesBefore; }
        public long getBytesAfter() { return bytesAfter; }
        public boolean isCompacted() { return compacted; }
    }

    public static final class CompactResult {
        private final long bytesBefore;
        private final long bytesAfter;

        private CompactResult(long bytesBefore, long bytesAfter) {
            this.bytesBefore = bytesBefore;
            this.bytesAfter = bytesAfter;
        }

        public long getBytesBefore() { return bytesBefore; }
        public long getBytesAfter() { return bytesAfter; }
    }

    /**
     * The flag tells callers whether the submitted items may be handed back: true when nothing
     * reached the file, false when the write may have happened or the state is unknown.
     */
    public static final class StorageException extends IOException {
        private final boolean safeToReturnItems;

        public StorageException(String message, boolean safeToReturnItems) {
            super(message);
            this.safeToReturnItems = safeToReturnItems;
        }

        public StorageException(String message, Throwable cause, boolean safeToReturnItems) {
            super(message, cause);
            this.safeToReturnItems = safeToReturnItems;
        }

        public boolean isSafeToReturnItems() { return safeToReturnItems; }
    }

    private static final class BatchIndex {
        private final long batchId;
        private final BatchMeta meta;
        private final List<ItemPointer> items;
        private final long originalAmount;

        private BatchIndex(long batchId, BatchMeta meta, List<ItemPointer> items, long originalAmount) {
            this.batchId = batchId;
            this.meta = meta;
            this.items = items;
            this.originalAmount = originalAmount;
        }
    }

    /**
     * Shared by every pointer of a batch. A null player becomes AUTO_RECYCLE_UUID, a null source
     * becomes automatic recycling, and the name is normalised.
     */
    static final class BatchMeta {
        private final long batchId;
        private final long timestamp;
        private final UUID playerId;
        private final String playerName;
        private final TrashSource source;

        private BatchMeta(long batchId, long timestamp, UUID playerId, String playerName,
                TrashSource source) {
            this.batchId = batchId;
            this.timestamp = timestamp;
            this.playerId = playerId == null ? AUTO_RECYCLE_UUID : playerId;
            this.playerName = safeName(playerName);
            this.source = source == null ? TrashSource.AUTO_RECYCLE : source;
        }

        String getPlayerName() { return playerName; }
        TrashSource getSource() { return source; }
    }

    /**
     * Equality is batch id plus slot, which replay and removal records use to find items.
     */
    private static final class ItemKey {
        private final long batchId;
        private final int slot;

        private ItemKey(long batchId, int slot) {
            this.batchId = batchId;
            this.slot = slot;
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) return true;
            if (!(other instanceof ItemKey)) return false;
            ItemKey key = (ItemKey) other;
            return batchId == key.batchId && slot == key.slot;
        }

        @Override
        public int hashCode() {
            return 31 * Long.hashCode(batchId) + slot;
        }
    }

    /**
     * dataOffset is the absolute file position of the encoded item bytes. remainingAmount stays -1
     * until the stored amount is known, material is set once decoded, and group links the pointer
     * to its bucket while grouping is on.
     */
    private static final class ItemPointer {
        private final ItemKey key;
        private final long dataOffset;
        private final int dataLength;
        private final BatchMeta meta;
        private int remainingAmount = -1;
        private Material material;
        private boolean removed;
        private GroupBucket group;

        private ItemPointer(ItemKey key, long dataOffset, int dataLength, BatchMeta meta) {
            this.key = key;
            this.dataOffset = dataOffset;
            this.dataLength = dataLength;
            this.meta = meta;
        }
    }

    /**
     * Aggregates similar stacks: the prototype holds amount 1, totalAmount sums the pointers'
     * remaining units, pointers keep file order, and the entry tallies feed provenance. revision
     * starts at 1 and changes on every add or consume so older tokens stop matching.
     */
    private static final class GroupBucket {
        private final long id;
        private final ItemStack prototype;
        private final int maxStackSize;
        private final List<ItemPointer> pointers = new ArrayList<>();
        private final Map<UUID, Integer> contributors = new HashMap<>();
        private long revision = 1L;
        private long totalAmount;
        private int manualEntries;
        private int autoEntries;
        private int mobEntries;
        private GroupBucket previous;
        private GroupBucket next;

        private GroupBucket(long id, ItemStack prototype, int maxStackSize) {
            this.id = id;
            this.prototype = prototype;
            this.maxStackSize = maxStackSize;
        }

        /**
         * Any source other than manual or mob drop counts as automatic; contributors counts
         * entries per non-system player.
         */
        private void addMeta(BatchMeta meta) {
            if (meta.source == TrashSource.MANUAL) {
                manualEntries++;
                if (!isSystemSource(meta.playerId)) {
                    Integer count = contributors.get(meta.playerId);
                    contributors.put(meta.playerId, count == null ? 1 : count + 1);
                }
            } else if (meta.source == TrashSource.MOB_DROP) {
                mobEntries++;
            } else {
                autoEntries++;
            }
        }

        /**
         * Counters clamp at zero, and a contributor entry is removed when its count reaches zero.
         */
        private void removeMeta(BatchMeta meta) {
            if (meta.source == TrashSource.MANUAL) {
                manualEntries = Math.max(0, manualEntries - 1);
                if (!isSystemSource(meta.playerId)) {
                    Integer count = contributors.get(meta.playerId);
                    if (count != null) {
                        if (count <= 1) contributors.remove(meta.playerId);
                        else contributors.put(meta.playerId, count - 1);
                    }
                }
            } else if (meta.source == TrashSource.MOB_DROP) {
                mobEntries = Math.max(0, mobEntries - 1);
            } else {
                autoEntries = Math.max(0, autoEntries - 1);
            }
        }

        /**
         * The last pointer is the newest because pointers are appended in file order.
         */
        private BatchMeta latestMeta() {
            return pointers.isEmpty() ? null : pointers.get(pointers.size() - 1).meta;
        }
    }

    private static final class ConsumePart {
        private final ItemPointer pointer;
        private final int amount;

        private ConsumePart(ItemPointer pointer, int amount) {
            this.pointer = pointer;
            this.amount = amount;
        }
    }

    /**
     * The prototype is the first stack merged in, and sourceSlot is that stack's slot; amount
     * grows as later similar stacks pour in.
     */
    private static final class MergeAccumulator {
        private final int sourceSlot;
        private final ItemStack prototype;
        private int amount;

        private MergeAccumulator(int sourceSlot, ItemStack prototype, int amount) {
            this.sourceSlot = sourceSlot;
            this.prototype = prototype;
            this.amount = amount;
        }
    }

    /**
     * encodedItems lines up index for index with items and is written unchanged at confirmation
     * and during compaction.
     */
    private static final class PendingRecord {
        private final UUID id;
        private final long timestamp;
        private final UUID playerId;
        private final String playerName;
        private final List<IndexedItem> items;
        private final List<byte[]> encodedItems;

        private PendingRecord(UUID id, long timestamp, UUID playerId, String playerName,
                List<IndexedItem> items, List<byte[]> encodedItems) {
            this.id = id;
            this.timestamp = timestamp;
            this.playerId = playerId;
            this.playerName = playerName;
            this.items = items;
            this.encodedItems = encodedItems;
        }
    }

    /**
     * Mutable so new batches can add to the total and refresh the name in place.
     */
    private static final class PlayerStat {
        private String name;
        private long total;

        private PlayerStat(String name, long total) {
            this.name = safeName(name);
            this.total = total;
        }
    }
}
