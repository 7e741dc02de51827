/*
 * Drives the plugin's admin and player commands through scripted console lines on a started
 * server, then checks the printed text. It covers the paged database viewer and taking items from
 * it, grouping of similar stacks, the leaderboard, collected-item counts, info, reload, compaction
 * and tab completion. Most tests start from filled(), so the totals asserted below follow from the
 * stacks it trashes. Each test owns a ServerHarness in a fresh folder and closes it with
 * try-with-resources, which stops the server and deletes the plugin link.
 */
package me.evrilor.recycledtrash;

import static me.evrilor.recycledtrash.ServerHarness.assertHas;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AdminJobsTest {
    /**
     * JUnit gives each test a new empty folder, so every server starts without a config or
     * database.
     */
    @TempDir
    Path folder;

    /** Steve trashes 27 stacks of DIRT, Alex 20 of COBBLESTONE, a named sword and pearls, Steve more: 51 stacks. */
    private ServerHarness filled() throws Exception {
        ServerHarness server = new ServerHarness(folder).start();
        // The tick comes before any command because /rt is only answered after the first tick.
        List<String> lines = new ArrayList<>(List.of("join Steve", "join Alex", "join Admin op", "tick", "cmd Steve trash"));
        // 27 full stacks make 1,728 DIRT; Steve's later 22 bring DIRT to 1,750.
        for (int slot = 0; slot < 27; slot++) lines.add("put Steve " + slot + " DIRT 64");
        lines.addAll(List.of("close Steve", "cmd Alex trash"));
        // 20 stacks make 1,280 COBBLESTONE. With the sword, 23 pearls and Steve's last 27 items,
        // the total comes to 3,059 items in 52 entries.
        for (int slot = 0; slot < 20; slot++) lines.add("put Alex " + slot + " COBBLESTONE 64");
        lines.addAll(List.of("put Alex 20 DIAMOND_SWORD 1 name=My Blade", "put Alex 21 ENDER_PEARL 16", "put Alex 22 ENDER_PEARL 7",
                "close Alex", "cmd Steve trash", "put Steve 0 DIRT 22", "put Steve 1 ENDER_PEARL 5", "close Steve"));
        // The output of the setup is discarded; each test reads only what its own later run calls
        // print.
        server.run(lines.toArray(new String[0]));
        return server;
    }

    @Test
    void theViewerPagesFiltersAndHandsOutItems() throws Exception {
        try (ServerHarness server = filled()) {
            // A page holds 45 stacks in slots 0 to 44, with the page counter at 49 and the next
            // button at 50. The 51 grouped stacks fill page 1 and leave 6 for page 2. The pearl
            // lore counts three entries (16, 7 and 5) from two contributors.
            assertHas(server.run("cmd Admin rt view", "inv Admin"), "view \"Recycled Trash - Page 1\" (54 slots)",
                    "0: ENDER_PEARL x16 lore=[ | Recycled Trash history | Latest source: Manual trash | Latest player: Steve",
                    "| Stored entries: 3 | Contributors: 2]", "44: COBBLESTONE x64", "49: YELLOW_STAINED_GLASS_PANE x1 name=\"Page 1 / 2\"",
                    "50: LIME_STAINED_GLASS_PANE x1 name=\"Next Page\"");
            // On page 2, slot 48 holds the previous-page button that leads back.
            assertHas(server.run("click Admin 50", "tick", "inv Admin"), "Page 2\" (54 slots)", "48: RED_STAINED_GLASS_PANE");
            assertHas(server.run("click Admin 48", "tick", "inv Admin"), "Page 1\" (54 slots)");
            // Page 2 holds the last 6 stacks in slots 0 to 5.
            assertHas(server.run("cmd Admin rt view 2", "inv Admin"), "Page 2\"", "5: COBBLESTONE x64");
            // A page past the last is refused, and the reply names the last page.
            assertHas(server.run("cmd Admin rt view 9"), "That page does not exist. Last page: 2.");
            // The lower-case name still matches Alex, and the filtered result fits on one page
            // that is marked as filtered.
            assertHas(server.run("cmd Admin rt view player:alex", "inv Admin"), "0: ENDER_PEARL x7", "Page 1 / 1 (filtered)");
            // Plain words are matched against the item, here its type and its custom name.
            assertHas(server.run("cmd Admin rt view sword blade", "inv Admin"), "0: DIAMOND_SWORD x1 name=\"My Blade\"");
            // Nothing in filled() came from auto recycling, so the filtered page shows no full
            // stacks.
            assertFalse(server.run("cmd Admin rt view 1 source:auto", "inv Admin").contains(" x64"));
            assertHas(server.run("cmd Admin rt view source:nonsense"), "Invalid search filter. Sources: manual, auto, mob.");

            server.run("cmd Admin rt view");
            // Slot 3 is a DIRT x64 stack. A plain click moves it to the cursor, and the stored
            // total drops from 3,059 to 2,995.
            assertHas(server.run("click Admin 3", "tick", "inv Admin", "cmd Admin rt info"), "cursor: DIRT x64", "Stored: 2,995 items");
            // While the cursor holds an item, right clicks, drags and shift-clicks are all
            // cancelled and nothing moves. Raw slot 54 is the first slot of Admin's own inventory,
            // just below the 54-slot view.
            assertHas(server.run("click Admin 4 RIGHT", "drag Admin 5 6", "click Admin 54 SHIFT_LEFT", "tick", "inv Admin"),
                    "InventoryClickEvent cancelled", "InventoryDragEvent cancelled", "Your cursor must be empty before taking an item.",
                    "cursor: DIRT x64", "5: COBBLESTONE x64 lore");
            // A plain click on raw slot 60 puts the cursor stack into inventory slot 6 (60 - 54).
            assertHas(server.run("click Admin 60", "inv Admin"), "cursor: empty", "  6: DIRT x64");
            // A shift-click sends slot 4's COBBLESTONE x64 into the first free inventory slot, so
            // 2,995 - 64 = 2,931.
            assertHas(server.run("click Admin 4 SHIFT_LEFT", "tick", "inv Admin", "cmd Admin rt info"), "  0: COBBLESTONE x64", "Stored: 2,931 items");
            // 2,240 STONE is 35 full stacks. That is more than the 34 slots left free beside the
            // cobblestone and dirt, so the inventory ends full.
            server.run("close Admin", "give Admin STONE 2240", "cmd Admin rt view");
            // A take is refused unless the entire stack fits.
            assertHas(server.run("click Admin 5 SHIFT_LEFT", "tick"), "You need enough inventory space for that entire item stack.");
            // Viewing and taking are separate permissions, so without take the viewer stays open
            // but the click is refused.
            assertHas(server.run("perm Admin recycledtrash.admin.take false", "click Admin 5", "tick"),
                    "You have permission to view the database, but not to take items from it.");
            // Steve is not op and lacks the view permission. The console is refused because it is
            // not a player.
            assertHas(server.run("cmd Steve rt view", "cmd console rt view"),
                    "You do not have permission to view the recycled trash database.", "The database viewer can only be opened by a player.");

            // With provenance off after a reload, no stack carries history lore.
            server.edit("show_provenance: true", "show_provenance: false");
            assertFalse(server.run("cmd Admin rt reload", "cmd Admin rt view", "inv Admin").contains("lore="));
        }
    }

    @Test
    void similarStacksShowAsOneGroupAndTakingUsesTheNewestEntries() throws Exception {
        // Three players trash 50 DIRT each, 150 in all, which shows grouped as 64, 64 and 22.
        try (ServerHarness server = new ServerHarness(folder).start()) {
            server.run("join Admin op", "tick");
            for (String player : new String[] {"Steve", "Alex", "Bob"}) {
                server.run("join " + player, "cmd " + player + " trash", "put " + player + " 0 DIRT 50", "close " + player);
            }
            assertHas(server.run("cmd Admin rt view", "inv Admin"), "0: DIRT x64", "1: DIRT x64", "2: DIRT x22",
                    "Latest player: Bob | Latest stored:", "| Stored entries: 3 | Contributors: 3]");
            // Taking the first 64 uses the newest entries first: all 50 of Bob's and 14 of Alex's.
            // That leaves Alex 36 and Steve 50.
            server.run("click Admin 0", "tick");
            server.edit("group_similar_items: true", "group_similar_items: false");
            // With grouping off each entry shows alone, so only two DIRT stacks remain and slot 2
            // stays empty.
            String raw = server.run("cmd Admin rt reload", "cmd Admin rt view", "inv Admin", "cmd Admin rt info");
            assertHas(raw, "0: DIRT x36 lore=[ | Recycled Trash history | Latest source: Manual trash | Latest player: Alex",
                    "1: DIRT x50 lore=[ | Recycled Trash history | Latest source: Manual trash | Latest player: Steve", "Grouping: disabled");
            assertFalse(raw.contains("2: DIRT"), raw);
        }
    }

    @Test
    void leaderboardRanksManualTrashTenAPage() throws Exception {
        try (ServerHarness server = new ServerHarness(folder).start()) {
            server.run("join Admin op");
            // Player n trashes n DIRT, so the ranking runs from P12 down to P1, and 12 players
            // fill two pages of ten.
            for (int player = 1; player <= 12; player++) {
                server.run("join P" + player, "cmd P" + player + " trash", "put P" + player + " 0 DIRT " + player, "close P" + player);
            }
            assertHas(server.run("cmd P1 recycledtrash leaderboard"), "Trash Leaderboard - page 1/2", "#1 P12 - 12 items", "#10 P3 - 3 items");
            String second = server.run("cmd P1 recycledtrash leaderboard 2");
            assertHas(second, "page 2/2", "#11 P2 - 2 items", "#12 P1 - 1 items");
            // P3 is tenth on page 1 and must not appear again on page 2.
            assertFalse(second.contains("P3"));
            // Zero and a non-number get the same message.
            assertHas(server.run("cmd P1 recycledtrash leaderboard 0", "cmd P1 recycledtrash leaderboard abc"), "Page must be a positive number.");
            assertHas(server.run("cmd P1 recycledtrash leaderboard 3"), "That page does not exist. Last page: 2.");
            // An extra argument gets the usage line instead of a page.
            assertHas(server.run("cmd P1 recycledtrash leaderboard 1 2"), "Usage: /rt leaderboard [page]");
            assertHas(server.run("perm P1 recycledtrash.leaderboard false", "cmd P1 recycledtrash leaderboard"),
                    "You do not have permission to view the trash leaderboard.");
        }
    }

    @Test
    void collectedItemsCountsWhatIsStoredNowAndEver() throws Exception {
        try (ServerHarness server = filled()) {
            // Item names are matched without regard to case. Ever counts all DIRT trashed, 27 × 64
            // + 22 = 1,750; nothing has been taken yet, so the current count is the same.
            assertHas(server.run("cmd Steve rt collected_items dirt ever", "cmd Steve rt collected_items DIRT currently"),
                    "Dirt collected ever: 1,750", "Dirt collected currently: 1,750");
            // Taking slot 3's 64 DIRT lowers the current count to 1,686 but leaves the ever count
            // unchanged.
            server.run("cmd Admin rt view", "click Admin 3", "tick");
            assertHas(server.run("cmd Steve rt collected_items dirt ever", "cmd Steve rt collected_items dirt currently"),
                    "Dirt collected ever: 1,750", "Dirt collected currently: 1,686");
            // Hyphens and mixed case still resolve to a material. Pearls total 16 + 7 + 5 = 28,
            // and an item that was never trashed counts 0.
            assertHas(server.run("cmd Steve rt collected_items ender-pearl ever", "cmd Steve rt collected_items Oak_Log ever"),
                    "Ender Pearl collected ever: 28", "Oak Log collected ever: 0");
            // An unknown name and AIR are refused with the same message.
            assertHas(server.run("cmd Steve rt collected_items banana ever", "cmd Steve rt collected_items air ever"),
                    "Unknown item: banana", "Unknown item: air");
            assertHas(server.run("cmd Steve rt collected_items dirt sometimes"), "Use either 'currently' or 'ever'.");
            assertHas(server.run("cmd Steve rt collected_items dirt"), "Usage: /rt collected_items <item> <currently|ever>");
            assertHas(server.run("perm Steve recycledtrash.collected_items false", "cmd Steve rt collected_items dirt ever"),
                    "You do not have permission to view collected-item statistics.");
        }
    }

    @Test
    void infoShowsTheDatabaseFigures() throws Exception {
        try (ServerHarness server = filled()) {
            // There are 52 entries but 51 visible stacks, because grouping packs the 28 pearls
            // into 2 stacks. "Database: 6." matches any size from 6.0 to 6.9 KiB. The two
            // leaderboard players are Steve and Alex.
            assertHas(server.run("cmd Admin rt info"), "Recycled Trash 1.0.0", "Stored: 3,059 items, 52 database entries, 51 visible stacks",
                    "Database: 6.", "KiB | Grouping: enabled", "Auto recycle: enabled (PLAYER_VIEW_DISTANCE, 0 tracked)",
                    "Retention: disabled", "Leaderboard players: 2");
            assertHas(server.run("cmd Steve rt info"), "You do not have permission to view Recycled Trash information.");
            assertHas(server.run("cmd Admin rt info x"), "Usage: /rt info");
        }
    }

    @Test
    void reloadAppliesEditedSettingsAndSaysWhenItCouldNotRefreshEverything() throws Exception {
        try (ServerHarness server = filled()) {
            // edit() fails unless the text is found, so these lines also fix the default file's
            // wording.
            server.edit("trash_title: \"Trash\"", "trash_title: \"&6Bin\"");
            server.edit("Recycled Trash - Page {page}", "Database {page}");
            // With German aliases, /muell opens a trash view titled Müll.
            server.edit("alias_language: en", "alias_language: de");
            // The match includes the comment line that follows, so only auto_recycle's enabled key
            // changes and not the other enabled keys.
            server.edit("  enabled: true\n  # PLAYER", "  enabled: false\n  # PLAYER");
            server.edit("group_similar_items: true", "group_similar_items: false");
            assertHas(server.run("cmd Admin rt reload"), "Recycled Trash configuration reloaded.");
            // Without grouping, each of the 52 entries becomes its own visible stack.
            assertHas(server.run("cmd Steve trash", "inv Steve", "close Steve", "cmd Admin rt view", "inv Admin", "cmd Steve muell",
                    "inv Steve", "cmd Admin rt info"), "view \"Bin\"", "view \"Database 1\"", "view \"Müll\"",
                    "Stored: 3,059 items, 52 database entries, 52 visible stacks", "Grouping: disabled", "Auto recycle: disabled");

            byte[] log = Files.readAllBytes(server.data("trash.db"));
            // ISO-8859-1 maps each byte to one char, so the string indexes below are exact file
            // offsets for the seeks.
            String text = new String(log, java.nio.charset.StandardCharsets.ISO_8859_1);
            // This offset falls just past the first paper-bytes: marker, the start of that item's
            // stored bytes.
            int bytes = text.indexOf("paper-bytes:") + "paper-bytes:".length();
            int yaml = text.indexOf("type: DIRT");
            // Overwriting in place keeps the file length while spoiling the data of two stored
            // items.
            try (java.io.RandomAccessFile file = new java.io.RandomAccessFile(server.data("trash.db").toFile(), "rw")) {
                file.seek(bytes);
                file.write("!!!!".getBytes());
                file.seek(yaml);
                file.write("type: ????".getBytes());
            }
            server.edit("group_similar_items: false", "group_similar_items: true");
            // Reload reports warnings, and although the file switches grouping back on, info still
            // shows grouping disabled.
            assertHas(server.run("cmd Admin rt reload", "cmd Admin rt info"), "Configuration reloaded with warnings. Check the console.",
                    "Grouping: disabled");
            assertHas(server.run("cmd Admin rt reload x", "cmd Steve rt reload"), "Usage: /rt reload",
                    "You do not have permission to reload Recycled Trash.");
        }
    }

    @Test
    void compactShrinksTheFileAndKeepsEveryTotal() throws Exception {
        try (ServerHarness server = filled()) {
            server.run("cmd Admin rt view");
            // Twenty shift-takes from slot 2 remove stored items, so the log holds entries that
            // compaction can drop. Twenty stacks fit in Admin's empty inventory.
            for (int take = 0; take < 20; take++) server.run("click Admin 2 SHIFT_LEFT", "tick");
            String before = server.run("cmd Admin rt info", "cmd Admin rt leaderboard", "cmd Admin rt collected_items dirt ever",
                    "cmd Admin rt collected_items dirt currently");
            long size = Files.size(server.data("trash.db"));
            // The reply gives the old and new size on either side of the arrow.
            assertTrue(server.run("cmd Admin rt compact").matches("\\[Admin] Database compacted: .+ -> .+\\."));
            assertTrue(Files.size(server.data("trash.db")) < size);
            String after = server.run("cmd Admin rt info", "cmd Admin rt leaderboard", "cmd Admin rt collected_items dirt ever",
                    "cmd Admin rt collected_items dirt currently");
            // Only the database size may differ between the two outputs; the regex removes it up
            // to the separator that follows.
            assertEquals(before.replaceAll("Database: .*\\|", ""), after.replaceAll("Database: .*\\|", ""));
            server.stop();
            // After a restart the compacted file must give exactly the same output as just after
            // compaction.
            server.start();
            server.run("join Admin op", "tick");
            assertEquals(after, server.run("cmd Admin rt info", "cmd Admin rt leaderboard", "cmd Admin rt collected_items dirt ever",
                    "cmd Admin rt collected_items dirt currently"));
            assertHas(server.run("cmd Admin rt compact now", "perm Admin recycledtrash.admin.compact false", "cmd Admin rt compact"),
                    "Usage: /rt compact", "You do not have permission to compact the trash database.");
        }
    }

    @Test
    void tabCompletionOffersOnlyWhatTheSenderMayUse() throws Exception {
        try (ServerHarness server = filled()) {
            // Admin holds every permission, so all six subcommands are offered in this order.
            assertEquals("completions: view, leaderboard, collected_items, info, reload, compact", server.run("tab Admin rt "));
            // Steve only has the leaderboard and collected_items permissions.
            assertEquals("completions: leaderboard, collected_items", server.run("tab Steve rt "));
            assertEquals("completions: diamond, diamond_sword", server.run("tab Admin rt collected_items dia"));
            assertEquals("completions: ever", server.run("tab Admin rt collected_items dirt e"));
            // Two leaderboard players fit on one page.
            assertEquals("completions: 1", server.run("tab Admin rt leaderboard "));
            // Two grouped pages give two page numbers.
            assertEquals("completions: 1, 2", server.run("tab Admin rt view "));
            // A partial word completes to the filter prefix, and after source: the values are
            // narrowed by what follows.
            assertEquals("completions: source:", server.run("tab Admin rt view so"));
            assertEquals("completions: source:manual, source:mob", server.run("tab Admin rt view source:m"));
            // Steve may not view, so nothing is offered.
            assertEquals("completions: ", server.run("tab Steve rt view "));
        }
    }

    @Test
    void aTakeRacingAnotherViewerOrAChangedGroupIsRefusedAndTheViewRefreshes() throws Exception {
        try (ServerHarness server = new ServerHarness(folder).start()) {
            // Steve's 16 and 12 pearls make two stacks. Both admins open the same page, then Admin
            // takes slot 0.
            server.run("join Steve", "join Admin op", "join Root op", "tick", "cmd Steve trash", "put Steve 0 ENDER_PEARL 16",
                    "put Steve 1 ENDER_PEARL 12", "close Steve", "cmd Admin rt view", "cmd Root rt view", "click Admin 0", "tick");
            // Root's view still shows the taken stack, so the click is refused and the page
            // redraws with the remaining x12.
            assertHas(server.run("click Root 0", "tick", "inv Root"), "[Root] That item was already taken. Refreshing the page.",
                    "0: ENDER_PEARL x12");
            // With Admin's view closed, Steve adds 3 pearls, and slot 0 now stands for a group of
            // 15 instead of the 12 Root saw. The click is refused and the cursor stays empty.
            server.run("close Admin", "cmd Steve trash", "put Steve 0 ENDER_PEARL 3", "close Steve");
            assertHas(server.run("click Root 0", "tick", "inv Root"), "That item was already taken.", "0: ENDER_PEARL x15", "cursor: empty");

            // The same refusal holds when grouping is off.
            server.edit("group_similar_items: true", "group_similar_items: false");
            server.run("cmd Admin rt reload", "cmd Admin rt view", "cmd Root rt view", "click Admin 0", "tick");
            assertHas(server.run("click Root 0", "tick", "inv Root"), "That item was already taken.", "cursor: empty");
        }
    }

    @Test
    void takingTheLastItemOfTheLastPageMovesTheViewBack() throws Exception {
        try (ServerHarness server = filled()) {
            // Page 2 holds 6 stacks.
            server.run("cmd Admin rt view 2");
            // Five shift-takes leave one stack on page 2.
            for (int take = 0; take < 5; take++) server.run("click Admin 0 SHIFT_LEFT", "tick");
            assertHas(server.run("inv Admin"), "Page 2\"", "0: COBBLESTONE x64");
            // Taking the last stack leaves 45 stacks, exactly one page, so the view moves back to
            // page 1 of 1.
            assertHas(server.run("click Admin 0 SHIFT_LEFT", "tick", "inv Admin"), "view \"Recycled Trash - Page 1\"", "Page 1 / 1");
        }
    }

    @Test
    void pageSuggestionsStayBoundedForManyPages() throws Exception {
        try (ServerHarness server = new ServerHarness(folder).start()) {
            List<String> lines = new ArrayList<>(List.of("join Admin op", "tick", "join Steve"));
            // 169 trashes of 27 unstackable swords make 4,563 stacks, which need 102 pages of 45.
            for (int trash = 0; trash < 169; trash++) {
                lines.add("cmd Steve trash");
                for (int slot = 0; slot < 27; slot++) lines.add("put Steve " + slot + " DIAMOND_SWORD 1");
                lines.add("close Steve");
            }
            server.run(lines.toArray(new String[0]));
            String all = server.run("tab Admin rt view ");
            // With no prefix the list is cut short, skipping 100 and 101 but still ending with the
            // last page, 102. A prefix narrows it to every matching page.
            assertTrue(all.startsWith("completions: 1, 2, 3,") && all.endsWith(", 98, 99, 102"), all);
            assertEquals("completions: 10, 100, 101, 102", server.run("tab Admin rt view 10"));
        }
    }
}
