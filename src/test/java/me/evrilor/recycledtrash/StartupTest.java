/*
 * Starts the plugin in empty or pre-written folders and checks its startup: the files it creates,
 * registering /rt on the first tick, and a clean shutdown. It also checks migration of an old
 * config.yml: missing keys and sections are filled in, present values are kept, and the result is
 * left alone on later starts.
 */
package me.evrilor.recycledtrash;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StartupTest {
    @TempDir
    Path folder;

    @Test
    void startsClaimsRtOnTheFirstTickStopsAndKeepsItsFilesOnRestart() throws Exception {
        try (ServerHarness server = new ServerHarness(folder).start()) {
            // The first start creates the config, the alias file and the database.
            assertTrue(server.log().contains("Recycled Trash enabled."), server.log());
            assertTrue(Files.isRegularFile(server.data("config.yml")) && Files.isRegularFile(server.data("aliases.yml"))
                    && Files.isRegularFile(server.data("trash.db")));
            // Before the first tick /rt is unknown. After it, both /rt and /recycledtrash answer
            // with the usage line.
            assertTrue(server.run("cmd console rt").contains("Unknown command"));
            server.run("tick");
            assertTrue(server.run("cmd console rt").contains("Usage: /rt <view|leaderboard|collected_items|info|reload|compact>"));
            assertTrue(server.run("cmd console recycledtrash").contains("Usage: /rt"));
            assertTrue(server.run("cmd console trash").contains("Only players can open the trash inventory."));
            server.stop();
            // The whole run, shutdown included, must log no SEVERE or WARNING line.
            assertTrue(server.log().contains("Disabling RecycledTrash"));
            assertFalse(server.log().contains("SEVERE") || server.log().contains("WARNING"), server.log());

            // Files changed while the server is stopped must survive the next start byte for byte,
            // so existing files are not regenerated.
            server.write("config.yml", Files.readString(server.data("config.yml")).replace("\"Trash\"", "\"Bin\""));
            server.write("aliases.yml", "en: [bin]\n");
            byte[] config = Files.readAllBytes(server.data("config.yml"));
            server.start();
            assertArrayEquals(config, Files.readAllBytes(server.data("config.yml")));
            assertEquals("en: [bin]\n", Files.readString(server.data("aliases.yml")));
        }
    }

    @Test
    void migratesAnOldConfigKeepingItsCommentsAndValuesAndThenLeavesItAlone() throws Exception {
        try (ServerHarness server = new ServerHarness(folder)) {
            server.write("config.yml", "# my settings\nauto_recycle:\n  enabled: true\n"
                    + "  require_player_render_distance: false\n").start();
            String migrated = Files.readString(server.data("config.yml"));
            // Missing auto_recycle keys are inserted inside that section after the kept lines,
            // with default values, and the user's comment stays at the top.
            assertTrue(migrated.startsWith("# my settings\nauto_recycle:\n  enabled: true\n"
                    + "  require_player_render_distance: false\n  scope: ALL_LOADED_CHUNKS\n  filter_mode: BLACKLIST\n"
                    + "  materials: []\n  minimum_amount: 1\n  ignore_named_items: false\n"), migrated);
            // Each missing section is added at its own indent, including the nested retention
            // block.
            for (String section : new String[] {"lava_recycle:", "admin_view:", "trash_confirmation:", "database:",
                    "  retention:", "    maintenance_interval_minutes: 10"}) {
                assertTrue(migrated.contains("\n" + section + "\n"), section);
            }
            server.stop();
            // A second start leaves the migrated file exactly as it was.
            server.start();
            assertEquals(migrated, Files.readString(server.data("config.yml")));
        }
    }

    @Test
    void migrationNeverChangesAValueAndCountsOnlyKeysAtTheSectionsOwnIndent() throws Exception {
        try (ServerHarness server = new ServerHarness(folder)) {
            server.write("config.yml", "auto_recycle:\n  minimum_amount: 7\n  # filter_mode: WHITELIST\n"
                    + "  nested:\n    scope: DISABLED\ndatabase:\n  group_similar_items: false\n").start();
            String migrated = Files.readString(server.data("config.yml"));
            // The present value 7 is kept, and no default value is added beside it.
            assertTrue(migrated.contains("  minimum_amount: 7\n") && !migrated.contains("minimum_amount: 1"), migrated);
            // Neither a commented-out key nor a key nested deeper counts as present, so scope and
            // filter_mode are added at two-space indent.
            assertTrue(migrated.contains("\n  scope: PLAYER_VIEW_DISTANCE\n") && migrated.contains("\n  filter_mode: BLACKLIST\n"));
            // An existing database section keeps its value and gains the retention subsection.
            assertTrue(migrated.contains("database:\n  group_similar_items: false\n")
                    && migrated.contains("\n  retention:\n    max_stored_items: 0\n"), migrated);
            // The kept value takes effect, so grouping stays off.
            assertTrue(server.run("tick", "cmd console rt info").contains("Grouping: disabled"));
        }
    }
}
