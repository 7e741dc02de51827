/*
 * Tests TrashRepository directly against a log file that grows as batches are stored and items are
 * taken. The describe helper renders info totals, the leaderboard, per-material ever and current
 * counts, and the first page with its provenance. Tests compare that string across running,
 * reopening, replaying appended bytes, regrouping and compaction. Some tests edit the raw file, by
 * appending copied removal bytes or by flipping a bit, to check how opening reads the log back.
 */
package me.evrilor.recycledtrash.storage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.logging.Logger;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TrashRepositoryTest {
    /**
     * Random per class load. store tells the two players apart by reference comparison with STEVE.
     */
    private static final UUID STEVE = UUID.randomUUID();
    private static final UUID ALEX = UUID.randomUUID();

    @TempDir
    Path folder;

    private File database() {
        return folder.resolve("trash.db").toFile();
    }

    /**
     * The grouping flag decides whether similar items are shown together. open must be called
     * before the repository is used.
     */
    private TrashRepository open(boolean grouping) throws IOException {
        TrashRepository repository = new TrashRepository(database(), Logger.getAnonymousLogger(), grouping);
        repository.open();
        return repository;
    }

    private static ItemStack stack(Material material, int amount, String name) {
        ItemStack item = new ItemStack(material, amount);
        if (name != null) {
            ItemMeta meta = item.getItemMeta();
            meta.setDisplayName(name);
            item.setItemMeta(meta);
        }
        return item;
    }

    private static void store(TrashRepository repository, UUID player, ItemStack... items) throws IOException {
        List<TrashRepository.IndexedItem> indexed = new ArrayList<>();
        // Each item's array index becomes its source slot within the batch.
        for (int slot = 0; slot < items.length; slot++) indexed.add(new TrashRepository.IndexedItem(slot, items[slot]));
        repository.storeBatch(player, player == STEVE ? "Steve" : "Alex", TrashSource.MANUAL, indexed);
    }

    /** Totals, leaderboard, collected counts and the first page, without keys or times. */
    private static String describe(TrashRepository repository) throws IOException {
        TrashRepository.RepositoryInfo info = repository.getInfo();
        StringBuilder text = new StringBuilder(info.getItemUnits() + " units, " + info.getRawStacks() + " raw, "
                + info.getVisibleStacks() + " visible\n");
        for (TrashRepository.LeaderboardEntry entry : repository.getLeaderboard(0, 10)) {
            text.append(entry.getPlayerName()).append(' ').append(entry.getTotalItems()).append('\n');
        }
        // Only materials ever collected are listed, as "ever/currently", for example "DIRT 50/30"
        // after 20 of 50 dirt were taken.
        for (Material material : Material.values()) {
            long ever = repository.getCollectedItemCount(material, true);
            if (ever > 0) text.append(material).append(' ').append(ever).append('/').append(repository.getCollectedItemCount(material, false)).append('\n');
        }
        // Page 1 of size 45 with a null query lists everything, with player name, entry count and
        // contributor count.
        for (StoredTrashItem item : repository.loadPage(1, 45, null).getItems()) {
            StoredTrashItem.Provenance provenance = item.getProvenance();
            text.append(item.getItem()).append(' ').append(provenance.getLatestPlayerName()).append(' ')
                    .append(provenance.getStoredEntries()).append(' ').append(provenance.getContributorCount()).append('\n');
        }
        return text.toString();
    }

    @Test
    void removalAndConsumeRecordsTakeEffectOnceHoweverOftenTheLogIsReplayed() throws Exception {
        TrashRepository repository = open(true);
        store(repository, STEVE, stack(Material.DIRT, 50, null), stack(Material.STONE, 10, null));
        store(repository, ALEX, stack(Material.DIRT, 50, null));
        StoredTrashItem dirt = repository.loadPage(1, 45, null).getItems().get(0);
        // With grouping, the first row is the 100 grouped dirt, and one take returns only 64 of
        // them.
        assertEquals(64, repository.takeItem(dirt.getBatchId(), dirt.getSourceSlot()).getAmount());
        repository.setGroupSimilarItems(false);
        StoredTrashItem stone = repository.loadPage(1, 45, TrashSearchQuery.parse("stone")).getItems().get(0);
        // Marks where the stone take's removal record starts, so exactly those appended bytes can
        // be copied below.
        long removalStart = database().length();
        assertNotNull(repository.takeItem(stone.getBatchId(), stone.getSourceSlot()));
        String running = describe(repository);
        repository.close();

        byte[] removal = Arrays.copyOfRange(Files.readAllBytes(database().toPath()), (int) removalStart, (int) database().length());
        // Each pass reopens without grouping and compares, then appends the same removal bytes
        // again. After two extra copies the stone must still count as taken only once.
        for (int replay = 0; replay < 2; replay++) {
            repository = open(false);
            assertEquals(running, describe(repository));
            repository.close();
            Files.write(database().toPath(), removal, StandardOpenOption.APPEND);
        }
        long length = database().length();
        repository = open(false);
        assertEquals(running, describe(repository));
        // Opening must not shorten or rewrite the log, because the duplicate removal records are
        // valid and simply change nothing.
        assertEquals(length, database().length());
        repository.close();
    }

    @Test
    void aRecordWhoseChecksumFailsCutsTheLogThere() throws Exception {
        TrashRepository repository = open(true);
        store(repository, STEVE, stack(Material.DIRT, 5, null));
        long firstEnd = database().length();
        String first = describe(repository);
        store(repository, ALEX, stack(Material.STONE, 6, null));
        store(repository, STEVE, stack(Material.OAK_LOG, 7, null));
        repository.close();

        byte[] log = Files.readAllBytes(database().toPath());
        // Flips one bit inside the second record. Opening must stop there, drop both later batches
        // and truncate the file back to the first record's end.
        log[(int) firstEnd + 30] ^= 0x01;
        Files.write(database().toPath(), log);
        repository = open(true);
        assertEquals(first, describe(repository));
        assertEquals(firstEnd, database().length());
        repository.close();
    }

    @Test
    void compactionKeepsEveryTotalAndGivesRawItemsNewKeys() throws Exception {
        TrashRepository repository = open(false);
        store(repository, STEVE, stack(Material.DIRT, 30, null), stack(Material.STONE, 3, null));
        store(repository, ALEX, stack(Material.DIRT, 20, null), stack(Material.ENDER_PEARL, 16, null));
        // Without grouping the first row is Alex's 16 ender pearls, which are taken before
        // compaction.
        StoredTrashItem pearl = repository.loadPage(1, 45, null).getItems().get(0);
        assertNotNull(repository.takeItem(pearl.getBatchId(), pearl.getSourceSlot()));
        List<StoredTrashItem> before = repository.loadPage(1, 45, null).getItems();
        String totals = describe(repository);

        TrashRepository.CompactResult result = repository.compact();
        assertTrue(result.getBytesAfter() < result.getBytesBefore());
        assertEquals(totals, describe(repository));
        // After compaction the old batch ids and slots no longer match anything, so each take
        // returns null and the totals are unchanged.
        for (StoredTrashItem old : before) assertNull(repository.takeItem(old.getBatchId(), old.getSourceSlot()));
        assertEquals(totals, describe(repository));
        StoredTrashItem renamed = repository.loadPage(1, 45, null).getItems().get(0);
        assertFalse(before.stream().anyMatch(old -> old.getBatchId() == renamed.getBatchId()));
        // The new first row is Alex's 20 dirt under a fresh batch id, and taking it returns all
        // 20.
        assertEquals(20, repository.takeItem(renamed.getBatchId(), renamed.getSourceSlot()).getAmount());
        repository.close();
        repository = open(false);
        // After the take survives a reopen, units drop from 53 to 33, raw and visible stacks from
        // 3 to 2, and current dirt from 50 to 30, while ever-collected dirt stays 50.
        assertEquals(totals.replace("53 units, 3 raw, 3 visible", "33 units, 2 raw, 2 visible").replace("DIRT 50/50", "DIRT 50/30")
                .replace("DIRT x20 Alex 1 1\n", ""), describe(repository));
        repository.close();
    }

    @Test
    void theGroupedIndexRebuiltOnOpenMatchesTheOneBuiltWhileRunning() throws Exception {
        TrashRepository repository = open(true);
        store(repository, STEVE, stack(Material.DIRT, 40, null), stack(Material.ENDER_PEARL, 12, null));
        store(repository, ALEX, stack(Material.STONE, 10, null), stack(Material.DIRT, 50, null));
        store(repository, STEVE, stack(Material.DIRT, 30, "Named"), stack(Material.ENDER_PEARL, 9, null));
        store(repository, ALEX, stack(Material.DIRT, 64, null));
        StoredTrashItem pearls = repository.loadPage(1, 45, null).getItems().stream()
                .filter(item -> item.getItem().getType() == Material.ENDER_PEARL).findFirst().orElseThrow();
        assertNotNull(repository.takeItem(pearls.getBatchId(), pearls.getSourceSlot()));
        String running = describe(repository);
        // Turning grouping off and on rebuilds the grouped index, which must match the one kept up
        // while storing and taking.
        repository.setGroupSimilarItems(false);
        repository.setGroupSimilarItems(true);
        assertEquals(running, describe(repository));
        repository.close();
        repository = open(true);
        assertEquals(running, describe(repository));
        repository.close();
    }

    @Test
    void aPendingSubmissionWithoutItemsIsRefusedAndLaterRecordsSurviveAReopen() throws Exception {
        TrashRepository running = open(true);
        TrashRepository.StorageException refused = assertThrows(TrashRepository.StorageException.class,
                () -> running.createPendingSubmission(STEVE, "Steve", new ArrayList<>()));
        // The refusal says the items may go back to the player. A refused empty submission must
        // not block later stores, which must still be read back after reopening.
        assertTrue(refused.isSafeToReturnItems());
        store(running, ALEX, stack(Material.DIRT, 5, null));
        String totals = describe(running);
        running.close();
        TrashRepository reopened = open(true);
        assertEquals(totals, describe(reopened));
        reopened.close();
    }
}
