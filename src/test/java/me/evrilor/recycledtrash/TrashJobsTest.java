/*
 * Checks the player-facing trash flow on a console server that is driven by command strings. It
 * covers storing on close, quit and stop, the confirmation step for enchanted items, language
 * aliases, and the short rt command. Each test starts a ServerHarness on a temporary folder and
 * sends it lines such as "cmd Steve trash" or "put Steve 0 DIRT 20" through run. It then checks
 * the returned text with assertHas. Stored data lives in that folder, so calling stop and then
 * start on the same harness tests what persists.
 */
package me.evrilor.recycledtrash;

import static me.evrilor.recycledtrash.ServerHarness.assertHas;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TrashJobsTest {
    @TempDir
    Path folder;

    /**
     * Joins a plain player and an operator, then ticks once. The tick matters because the rt test
     * shows that rt only answers after the server has ticked.
     */
    private ServerHarness started() throws Exception {
        ServerHarness server = new ServerHarness(folder).start();
        server.run("join Steve", "join Admin op", "tick");
        return server;
    }

    @Test
    void trashStoresWhatItHoldsOnCloseQuitAndStop() throws Exception {
        try (ServerHarness server = started()) {
            assertHas(server.run("cmd Steve trash", "inv Steve"), "view \"Trash\" (27 slots)");
            // The 20 dirt and 3 diamonds stored here give the later total of 23 items.
            String closed = server.run("put Steve 0 DIRT 20", "put Steve 4 DIAMOND 3", "close Steve", "inv Steve");
            assertHas(closed, "no view open", "inventory:");
            // Closing must consume the items: neither material may come back to the player's
            // inventory.
            assertFalse(closed.contains("DIRT") || closed.contains("DIAMOND"), closed);
            assertHas(server.run("cmd Admin rt info", "cmd Steve rt leaderboard"), "Stored: 23 items", "#1 Steve - 23 items");

            // Console use, an extra argument and a revoked permission must each be refused without
            // opening a view.
            assertHas(server.run("cmd console trash"), "Only players can open the trash inventory.");
            assertHas(server.run("cmd Steve trash x", "inv Steve"), "[Steve] Usage: /trash", "no view open");
            assertHas(server.run("perm Steve recycledtrash.use false", "cmd Steve trash", "inv Steve"),
                    "[Steve] You do not have permission to use this command.", "no view open");
            // Opening and closing an empty trash adds nothing, so the totals stay at 23 items in 2
            // entries.
            server.run("perm Steve recycledtrash.use true", "cmd Steve trash", "close Steve");
            assertHas(server.run("cmd Admin rt info"), "Stored: 23 items, 2 database entries");

            // The cobblestone is stored when Steve quits with the view open, and the stone is
            // stored when the server stops. After the restart the totals are 23 + 5 + 7 = 35 items
            // in 4 entries.
            server.run("cmd Steve trash", "put Steve 0 COBBLESTONE 5", "quit Steve", "join Steve", "cmd Steve trash",
                    "put Steve 0 STONE 7");
            server.stop();
            server.start();
            // Players are gone after a restart, so Admin rejoins first; the long command name is
            // used here.
            assertHas(server.run("join Admin op", "cmd Admin recycledtrash info"), "Stored: 35 items, 4 database entries");
        }
    }

    @Test
    void enchantedItemsWaitForConfirmationOrCancellation() throws Exception {
        try (ServerHarness server = started()) {
            // The single enchanted sword holds back the whole close, plain dirt included. After a
            // tick both appear in a 54-slot confirmation view with confirm, info and cancel panes
            // in slots 48 to 50.
            server.run("cmd Steve trash", "put Steve 0 DIAMOND_SWORD 1 enchanted", "put Steve 1 DIRT 5", "close Steve");
            assertHas(server.run("tick", "inv Steve"), "view \"Confirm enchanted trash\" (54 slots)",
                    "0: DIAMOND_SWORD x1 enchants={sharpness=1}", "1: DIRT x5", "48: LIME_STAINED_GLASS_PANE x1 name=\"Confirm trash\"",
                    "49: YELLOW_STAINED_GLASS_PANE", "50: RED_STAINED_GLASS_PANE x1 name=\"Cancel and return items\"");
            server.run("give Steve IRON_INGOT 4");
            // A click outside the view (slot 54), a click on item slot 0 and a drag must all leave
            // the items and the player's iron ingots where they were, with an empty cursor.
            assertHas(server.run("click Steve 54", "click Steve 0", "drag Steve 2 3", "tick", "inv Steve"),
                    "0: DIAMOND_SWORD", "1: DIRT x5", "  0: IRON_INGOT x4", "cursor: empty");
            // Confirming in slot 48 stores 1 sword + 5 dirt = 6 items.
            assertHas(server.run("click Steve 48", "tick", "inv Steve", "cmd Admin rt info"),
                    "[Steve] Enchanted trash confirmed and stored.", "no view open", "Stored: 6 items");

            server.run("cmd Steve trash", "put Steve 0 ENCHANTED_BOOK 1 enchanted", "put Steve 1 COBBLESTONE 2", "close Steve", "tick");
            assertHas(server.run("inv Steve"), "Confirm enchanted trash", "ENCHANTED_BOOK x1 stored={mending=1}");
            // Closing the confirmation view does not cancel it, and the next /trash reopens the
            // same pending items.
            assertHas(server.run("close Steve"), "[Steve] Your enchanted trash is still pending.");
            assertHas(server.run("cmd Steve trash", "inv Steve"), "Confirm enchanted trash", "COBBLESTONE x2");
            // Cancelling in slot 50 gives back the book and cobblestone and leaves the stored
            // total at 6.
            assertHas(server.run("click Steve 50", "tick", "inv Steve", "cmd Admin rt info"),
                    "[Steve] Trash cancelled. The items were returned to you.", "no view open",
                    "ENCHANTED_BOOK x1 stored={mending=1}", "COBBLESTONE x2", "Stored: 6 items");

            // With enchanted_items switched off, the enchanted sword is stored at once with no
            // confirmation, raising the total to 7.
            server.edit("enchanted_items: true", "enchanted_items: false");
            server.run("cmd Admin rt reload", "cmd Steve trash", "put Steve 0 DIAMOND_SWORD 1 enchanted", "close Steve", "tick");
            assertHas(server.run("inv Steve", "cmd Admin rt info"), "no view open", "Stored: 7 items");
        }
    }

    @Test
    void languageAliasesOpenTheTrashWithTheirTitleAndStaySwitchedOffWhenDropped() throws Exception {
        try (ServerHarness server = new ServerHarness(folder)) {
            // Maps languages to alias names. The log must show that "müll" was skipped as invalid
            // and that /recycledtrash was skipped as already taken.
            server.write("aliases.yml", "de: [muell, \"m\u00fcll\", recycledtrash]\nfr: [poubelle]\n");
            server.write("config.yml", "alias_language: de, fr\n").start();
            assertHas(server.log(), "Skipping invalid alias 'm\u00fcll'", "Skipping alias /recycledtrash because another command already uses it.");
            server.run("join Steve", "join Admin op");
            // The view title follows the language of the alias used to open it.
            assertHas(server.run("cmd Steve muell", "inv Steve"), "view \"M\u00fcll\" (27 slots)");
            assertHas(server.run("put Steve 0 DIRT 4", "close Steve", "cmd Steve poubelle", "inv Steve"), "view \"Poubelle\"");
            assertHas(server.run("close Steve", "cmd Steve rt leaderboard", "tick", "cmd Steve rt leaderboard"), "#1 Steve - 4 items");

            // Dropping de from alias_language on reload leaves /muell answering, but only with a
            // disabled message, while fr aliases still work.
            server.write("config.yml", "alias_language: [fr]\n");
            assertHas(server.run("cmd Admin rt reload", "cmd Steve muell", "inv Steve"),
                    "[Steve] This Recycled Trash alias is disabled in config.yml.", "no view open");
            assertHas(server.run("cmd Steve poubelle", "inv Steve"), "view \"Poubelle\"");
        }
    }

    @Test
    void rtStandsForRecycledTrashOnceTheServerTicksUnlessAnotherCommandHoldsIt() throws Exception {
        try (ServerHarness server = new ServerHarness(folder).start()) {
            server.run("join Steve", "join Admin op");
            // Before the first tick rt is not yet known.
            assertHas(server.run("cmd Admin rt info"), "Unknown command");
            assertHas(server.run("tick", "cmd Admin rt info", "tab Admin rt "),
                    "Stored: 0 items", "completions: view, leaderboard, collected_items, info, reload, compact");
            // A non-op typing "co" matches only collected_items, so compact, which Admin sees, is
            // not offered to Steve.
            assertEquals("completions: collected_items", server.run("tab Steve rt co"));
        }
        // Uses a separate subfolder so this server starts with fresh data. The aliases file claims
        // rt itself. The log then reports rt as taken, and "rt info" reaches the trash command,
        // which answers with its usage line.
        try (ServerHarness server = new ServerHarness(Files.createDirectories(folder.resolve("taken")))) {
            server.write("aliases.yml", "en: [rt]\n").start();
            assertHas(server.run("tick", "join Admin op", "cmd Admin rt info"),
                    "Alias /rt is already used by another plugin, so Recycled Trash left it disabled.", "[Admin] Usage: /trash");
        }
    }

    @Test
    void aPendingConfirmationSurvivesARestartAndADoubleConfirmStoresOnce() throws Exception {
        try (ServerHarness server = started()) {
            // The enchanted close leaves a pending confirmation that must be kept across the stop
            // and start below.
            server.run("cmd Steve trash", "put Steve 0 DIAMOND_SWORD 1 enchanted", "put Steve 1 DIRT 5", "close Steve");
            server.stop();
            server.start();
            server.run("join Steve", "join Admin op", "tick");
            assertHas(server.run("cmd Steve trash", "inv Steve"), "Confirm enchanted trash", "DIAMOND_SWORD x1", "DIRT x5");
            // Two confirm clicks before any tick must store the 6 items only once, in 2 entries.
            assertHas(server.run("click Steve 48", "click Steve 48", "tick", "tick", "cmd Admin rt info"),
                    "Stored: 6 items, 2 database entries");
        }
    }
}
