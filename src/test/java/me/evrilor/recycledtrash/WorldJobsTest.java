/*
 * Checks automatic recycling of items dropped in the world, driven by "drop", "tick N", "items"
 * and rt commands on a console harness. With the default 6000-tick despawn, a drop inside the
 * configured scope is stored once it reaches 5800 ticks, ten seconds early. Drops outside the
 * scope, disabled, filtered out or unstorable are left to despawn. Further tests cover mob drops,
 * age across chunk unloads and merges, lava, batching, and a database that cannot be read.
 * Configuration changes are made with edit and then applied with "rt reload".
 */
package me.evrilor.recycledtrash;

import static me.evrilor.recycledtrash.ServerHarness.assertHas;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WorldJobsTest {
    @TempDir
    Path folder;

    /**
     * With null the default configuration is used. Otherwise config.yml is written before start so
     * it is read on load.
     */
    private ServerHarness started(String config) throws Exception {
        ServerHarness server = new ServerHarness(folder);
        if (config != null) server.write("config.yml", config);
        server.start().run("join Steve", "join Admin op", "tick");
        return server;
    }

    @Test
    void dropsNearAPlayerAreRecycledTenSecondsBeforeDespawnAndFarOnesDespawn() throws Exception {
        try (ServerHarness server = started(null)) {
            // Cobblestone lands near Steve, while the diamond at 4000 4000 is outside the player
            // view distance.
            server.run("drop COBBLESTONE 12 5 5", "drop DIAMOND 3 4000 4000");
            assertHas(server.run("tick 5790", "items"), "#1 COBBLESTONE x12", "#2 DIAMOND x3");
            // At age 5790 both drops exist. At 5820 they are past the 5800 recycle point: the
            // cobblestone is stored and the distant diamond is left alone.
            String recycled = server.run("tick 30", "items");
            assertFalse(recycled.contains("COBBLESTONE"), recycled);
            assertHas(recycled, "#2 DIAMOND x3");
            assertHas(server.run("cmd Admin rt view source:auto", "inv Admin", "cmd Admin rt collected_items cobblestone currently"),
                    "0: COBBLESTONE x12 lore=[ | Recycled Trash history | Latest source: Auto recycle", "Cobblestone collected currently: 12");
            // At age 6000 the diamond despawns unstored, so the store holds only the 12
            // cobblestone in 1 entry.
            assertHas(server.run("tick 180", "items", "cmd Admin rt info"), "no items", "Stored: 12 items, 1 database entries");
        }
    }

    @Test
    void scopeAndEnabledDecideWhereDropsAreRecycledAndACancelledDespawnStoresTheItem() throws Exception {
        try (ServerHarness server = started(null)) {
            server.run("drop DIAMOND 3 4000 4000", "tick 100");
            server.edit("scope: PLAYER_VIEW_DISTANCE", "scope: ALL_LOADED_CHUNKS");
            // Switching to ALL_LOADED_CHUNKS makes the distant diamond tracked. At age 100 + 5820
            // = 5920 it has been recycled.
            assertHas(server.run("cmd Admin rt reload", "cmd Admin rt info"), "Auto recycle: enabled (ALL_LOADED_CHUNKS, 1 tracked)");
            assertHas(server.run("tick 5820", "items", "cmd Admin rt info"), "no items", "Stored: 3 items");

            server.edit("scope: ALL_LOADED_CHUNKS", "scope: DISABLED");
            server.run("cmd Admin rt reload", "drop DIRT 5 1 1");
            // With scope DISABLED the dirt is still present at 5990, then despawns by 6010 without
            // being stored.
            assertHas(server.run("tick 5990", "items"), "DIRT x5");
            assertHas(server.run("tick 20", "items", "cmd Admin rt info"), "no items", "Stored: 3 items", "Auto recycle: disabled");

            server.edit("scope: DISABLED", "scope: PLAYER_VIEW_DISTANCE");
            // The "# PLAYER" text after the key picks the enabled switch that this edit targets
            // out of the config.
            server.edit("  enabled: true\n  # PLAYER", "  enabled: false\n  # PLAYER");
            server.run("cmd Admin rt reload", "drop DIRT 5 1 1");
            assertHas(server.run("tick 6010", "items", "cmd Admin rt info"), "no items", "Stored: 3 items");

            server.edit("  enabled: false\n  # PLAYER", "  enabled: true\n  # PLAYER");
            // With recycling planned for a 9000-tick despawn, the server still removes the dirt by
            // 6010. As the test name says, that despawn is cancelled and the dirt stored, so 3 + 5
            // = 8.
            server.edit("item_despawn_ticks: 6000", "item_despawn_ticks: 9000");
            server.run("cmd Admin rt reload", "drop DIRT 5 1 1");
            assertHas(server.run("tick 6010", "items", "cmd Admin rt info"), "no items", "Stored: 8 items");
        }
    }

    @Test
    void filtersMinimumAmountAndNamedItemsDecideWhatIsRecycled() throws Exception {
        try (ServerHarness server = started("auto_recycle:\n  materials: [dirt, banana]\n  minimum_amount: 5\n"
                + "  ignore_named_items: true\n")) {
            // Unknown materials in the filter list are logged and skipped, while dirt still
            // applies.
            assertHas(server.log(), "Unknown material in auto_recycle.materials: banana");
            // Under the blacklist, dirt stays. The merge joins stone 3 and stone 2 into 5, which
            // meets minimum_amount. Stone 4 falls short, and the named iron is ignored, giving 5
            // stored.
            server.run("drop DIRT 10 1 1", "drop STONE 3 1 1", "drop STONE 2 2 2", "drop STONE 4 3 3",
                    "drop IRON_INGOT 9 3 3 name=Shiny", "tick 100", "merge 3 2");
            assertHas(server.run("tick 5720", "items"), "#1 DIRT x10", "#4 STONE x4", "#5 IRON_INGOT x9 name=\"Shiny\"");
            assertHas(server.run("cmd Admin rt info", "cmd Admin rt collected_items stone ever"), "Stored: 5 items", "Stone collected ever: 5");

            server.edit("filter_mode: BLACKLIST", "filter_mode: WHITELIST");
            // The extra 200 ticks let the earlier leftovers despawn. Under the whitelist only the
            // 10 dirt is recycled, giving 15, and stone 30 stays.
            server.run("tick 200", "cmd Admin rt reload", "drop DIRT 10 1 1", "drop STONE 30 1 1", "tick 5820");
            assertHas(server.run("items", "cmd Admin rt info"), "STONE x30", "Stored: 15 items");
        }
    }

    @Test
    void mobDropsAreStoredApartUnderTheirOwnOwnerAndNeverRanked() throws Exception {
        try (ServerHarness server = started(null)) {
            // Merging the plain 2 flesh with the mob 3 flesh keeps the mob source. The mob view
            // then shows 4 + 5 = 9, and the auto view holds only the dirt.
            server.run("drop ROTTEN_FLESH 4 3 3 mob", "drop ROTTEN_FLESH 2 6 6", "drop ROTTEN_FLESH 3 6 6 mob", "drop DIRT 1 6 6",
                    "merge 3 2", "tick 5820");
            assertHas(server.run("cmd Admin rt view source:mob", "inv Admin"),
                    "0: ROTTEN_FLESH x9 lore=[ | Recycled Trash history | Latest source: Mob drop", "Page 1 / 1 (filtered)");
            String auto = server.run("cmd Admin rt view source:auto", "inv Admin");
            assertHas(auto, "0: DIRT x1");
            assertFalse(auto.contains("ROTTEN_FLESH"), auto);
            // Mob drops can be viewed under the player filter "mob", yet the leaderboard stays
            // empty because drops are not ranked.
            assertHas(server.run("cmd Admin rt view player:mob", "inv Admin", "cmd Steve rt leaderboard"), "0: ROTTEN_FLESH x9",
                    "No player trash has been recorded yet.");
        }
    }

    @Test
    void anItemsAgeSurvivesChunkUnloadsAndMergesKeepTheYoungerAge() throws Exception {
        try (ServerHarness server = started(null)) {
            // Time spent unloaded does not age the item. After 3000 + 3000 + 2790 ticks it is only
            // 5790 old and present, and 20 more ticks take it past 5800.
            server.run("drop COBBLESTONE 5 40 40", "tick 3000", "unload 2 2", "tick 3000", "load 2 2");
            assertHas(server.run("tick 2790", "items"), "COBBLESTONE x5");
            assertEquals("no items", server.run("tick 20", "items"));

            // The 4 fresh dirt merged into the 3000-tick-old 5 dirt gives one stack of 9 with the
            // younger age. It is still there 2820 ticks later and stored after 5820.
            server.run("drop DIRT 5 1 1", "tick 3000", "drop DIRT 4 1 1", "merge 3 2");
            assertHas(server.run("tick 2820", "items"), "#2 DIRT x9");
            assertHas(server.run("tick 3000", "items", "cmd Admin rt collected_items dirt currently"), "no items",
                    "Dirt collected currently: 9");
        }
    }

    @Test
    void itemsFallingIntoLavaAreStoredUnlessLavaRecycleIsOff() throws Exception {
        try (ServerHarness server = started(null)) {
            // Lava rescues keep their source: the sword is stored as auto and the mob flesh as
            // mob.
            assertHas(server.run("drop DIAMOND_SWORD 1 2 2", "drop ROTTEN_FLESH 2 2 2 mob", "lava 1", "lava 2"),
                    "#1 was taken out of the lava", "#2 was taken out of the lava");
            assertHas(server.run("cmd Admin rt view source:auto", "inv Admin"), "0: DIAMOND_SWORD x1");
            assertHas(server.run("cmd Admin rt view source:mob", "inv Admin"), "0: ROTTEN_FLESH x2");
            server.edit("lava_recycle:\n  enabled: true", "lava_recycle:\n  enabled: false");
            // With lava_recycle off, the new sword burns and the total stays at 1 + 2 = 3.
            assertHas(server.run("cmd Admin rt reload", "drop DIAMOND_SWORD 1 2 2", "lava 3", "items", "cmd Admin rt info"),
                    "#3 burned", "no items", "Stored: 3 items");
        }
    }

    @Test
    void moreThanABatchOfDueDropsIsStoredInBatchesOfAtMost27() throws Exception {
        try (ServerHarness server = started(null)) {
            // Thirty single-dirt drops in a row, all near Steve, fall due on the same tick.
            for (int drop = 0; drop < 30; drop++) server.run("drop DIRT 1 " + drop + " 0");
            // All 30 are stored, in 2 entries, as the batch limit of 27 splits them into 27 and 3.
            assertHas(server.run("tick 5820", "items", "cmd Admin rt info"), "no items", "Stored: 30 items, 2 database entries");
        }
    }

    @Test
    void withStorageUnavailableDropsAreLeftToDespawn() throws Exception {
        try (ServerHarness server = new ServerHarness(folder)) {
            // A file that is not a trash database leaves the plugin running with storage
            // unavailable.
            server.write("trash.db", "NOT A TRASH DATABASE").start().run("join Steve", "join Admin op");
            assertHas(server.log(), "Recycled Trash enabled with storage unavailable.");
            server.run("drop DIRT 5 1 1", "drop STONE 2 1 1", "lava 2");
            // Drops then follow normal despawn: the dirt is still present at 5990 and gone by
            // 6000.
            assertHas(server.run("tick 5990", "items"), "#1 DIRT x5 at 1 1 age 5990");
            assertHas(server.run("tick 10", "items", "cmd Admin rt info"), "no items", "The recycled trash database is unavailable.");
            // The unreadable file must be left byte for byte as it was.
            assertEquals("NOT A TRASH DATABASE", Files.readString(server.data("trash.db")));
        }
    }

    @Test
    void aDropRescheduledWhileOutOfSightIsRecycledOnce() throws Exception {
        try (ServerHarness server = started(null)) {
            // At 5900 the distant diamond is past its recycle point but out of sight. Teleporting
            // Steve there brings it into scope, and it must be stored exactly once.
            server.run("drop DIAMOND 3 4000 4000", "tick 5900", "tp Steve 4000 4000");
            assertHas(server.run("tick 20", "items", "cmd Admin rt info"), "no items", "Stored: 3 items, 1 database entries");
        }
    }
}
