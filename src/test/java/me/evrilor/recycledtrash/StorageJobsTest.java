/*
 * Checks that the trash database keeps its data across restarts, recovers from a cut or corrupted
 * trailing record, and starts from leftover compaction files. A foreign file must be refused
 * without being touched. A hand-written log with one old record drives retention by item count,
 * age and file size, and totals must survive each trim. The bStats reporter must run on its own
 * thread, connect through a local listener, and stop or start with the plugin and shared settings.
 */
package me.evrilor.recycledtrash;

import static me.evrilor.recycledtrash.ServerHarness.assertHas;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.UUID;
import java.util.zip.CRC32;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StorageJobsTest {
    /**
     * These are the commands whose output is compared before and after a change: info,
     * leaderboard, both DIRT counts, the viewer and Alex's trash view, joined by | for state() to
     * split.
     */
    private static final String STATE_LINES = "cmd Admin rt info|cmd Admin rt leaderboard|cmd Admin rt collected_items dirt ever"
            + "|cmd Admin rt collected_items dirt currently|cmd Admin rt view|inv Admin|close Admin|cmd Alex trash|inv Alex";

    @TempDir
    Path folder;

    /** What players and admins see of the database, without the times. */
    private static String state(ServerHarness server) {
        // The latest-stored time in the lore varies between runs, so the regex removes its digits,
        // colons, spaces and hyphens.
        return server.run(STATE_LINES.split("\\|")).replaceAll("Latest stored: [0-9: -]+", "");
    }

    /** A version-2 trash batch record of one stack, written as TrashRepository writes them, stored at timestamp. */
    private static byte[] batchRecord(long batchId, long timestamp, String player, String material, int amount) throws Exception {
        ByteArrayOutputStream payload = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(payload);
        // This is the name-based UUID of "OfflinePlayer:" plus the name, as Bukkit gives players
        // in offline mode.
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + player).getBytes(StandardCharsets.UTF_8));
        byte[] name = player.getBytes(StandardCharsets.UTF_8);
        // The item is stored as YAML text after a leading marker line.
        byte[] item = ("yaml:\nitem:\n  ==: ItemStack\n  type: " + material + "\n  amount: " + amount + "\n").getBytes(StandardCharsets.UTF_8);
        out.writeLong(batchId);
        out.writeLong(timestamp);
        out.writeLong(id.getMostSignificantBits());
        out.writeLong(id.getLeastSignificantBits());
        out.writeInt(name.length);
        out.write(name);
        out.writeByte(0);
        out.writeLong(amount);
        out.writeInt(1);
        out.writeInt(0);
        out.writeInt(item.length);
        out.write(item);
        CRC32 crc = new CRC32();
        crc.update(payload.toByteArray());
        // The record is a 12-byte header followed by the payload. The header holds a marker int,
        // the payload length and the payload's CRC32, cast to int so only its low 32 bits are
        // kept.
        return ByteBuffer.allocate(12 + payload.size()).putInt(0x52544232).putInt(payload.size()).putInt((int) crc.getValue())
                .put(payload.toByteArray()).array();
    }

    @Test
    void everythingSurvivesARestart() throws Exception {
        try (ServerHarness server = new ServerHarness(folder).start()) {
            // The script mixes manual trash, an enchanted item, a dropped COBBLESTONE stack left
            // to auto recycling over 5,820 ticks, and takes with grouping on.
            server.run("join Steve", "join Alex", "join Admin op", "tick", "cmd Steve trash", "put Steve 0 DIRT 64", "put Steve 1 DIRT 30",
                    "put Steve 2 STONE 9", "close Steve", "cmd Alex trash", "put Alex 0 DIRT 40", "put Alex 1 OAK_LOG 5", "close Alex",
                    "cmd Alex trash", "put Alex 0 DIAMOND_SWORD 1 enchanted", "close Alex", "drop COBBLESTONE 7 3 3", "tick 5820",
                    "cmd Admin rt view", "click Admin 2", "tick", "close Admin");
            server.edit("group_similar_items: true", "group_similar_items: false");
            // The takes continue with grouping off, followed by a compaction and a rejoin, so the
            // saved data carries all of these changes.
            server.run("cmd Admin rt reload", "cmd Admin rt view", "click Admin 4 SHIFT_LEFT", "tick", "close Admin", "cmd Admin rt compact",
                    "quit Admin", "join Admin op", "close Alex");
            String before = state(server);
            // Steve trashed 64 + 30 + 9 = 103 items, and the leaderboard keeps that total even
            // after items are taken.
            assertHas(before, "Stored: 27 items, 4 database entries", "#1 Steve - 103 items", "Dirt collected currently: 6",
                    "view \"Confirm enchanted trash\"", "0: COBBLESTONE x7", "DIAMOND_SWORD x1 enchants={sharpness=1}");
            server.stop();
            server.start();
            server.run("join Steve", "join Alex", "join Admin op", "tick");
            // After a restart the same commands must print exactly the same text.
            assertEquals(before, state(server));
        }
    }

    @Test
    void aDamagedDatabaseIsRecoveredOrRefused() throws Exception {
        try (ServerHarness server = new ServerHarness(folder).start()) {
            // The two trashes are stored as two batches, 10 DIRT and then 7 STONE.
            server.run("join Steve", "join Admin op", "tick", "cmd Steve trash", "put Steve 0 DIRT 10", "close Steve", "cmd Steve trash",
                    "put Steve 0 STONE 7", "close Steve");
            server.stop();
            byte[] good = Files.readAllBytes(server.data("trash.db"));
            for (int damage = 0; damage < 2; damage++) {
                // Pass 0 cuts 5 bytes from the end, and pass 1 flips one bit three bytes from the
                // end; either way the last record is left incomplete or corrupt.
                byte[] damaged = damage == 0 ? Arrays.copyOf(good, good.length - 5) : good.clone();
                if (damage == 1) damaged[damaged.length - 3] ^= 0x20;
                Files.write(server.data("trash.db"), damaged);
                server.start();
                // Only that last record, the 7 STONE, is lost.
                assertHas(server.run("join Admin op", "tick", "cmd Admin rt info"), "Stored: 10 items, 1 database entries");
                server.stop();
                assertHas(server.log(), "Recovered trash.db by removing an incomplete or corrupt trailing record.");
            }

            // With the data only under the compaction backup name, start still loads the 10 items;
            // the temporary name below works the same way.
            Files.move(server.data("trash.db"), server.data("trash.db.compact.bak"));
            server.start();
            assertHas(server.run("join Admin op", "tick", "cmd Admin rt info"), "Stored: 10 items");
            server.stop();
            Files.move(server.data("trash.db"), server.data("trash.db.compact.tmp"));
            server.start();
            assertHas(server.run("join Admin op", "tick", "cmd Admin rt info"), "Stored: 10 items");
            server.stop();

            // Text without the expected header must not be read as a database.
            Files.writeString(server.data("trash.db"), "SOMEONE ELSE'S FILE");
            server.start();
            assertHas(server.log(), "Recycled Trash enabled with storage unavailable.");
            String refused = server.run("join Steve", "join Admin op", "tick", "cmd Steve trash", "inv Steve", "cmd Admin rt info",
                    "cmd Admin rt leaderboard", "cmd Admin rt collected_items dirt ever", "cmd Admin rt view", "cmd Admin rt compact");
            assertHas(refused, "[Steve] The recycled trash database is unavailable.", "no view open",
                    "[Admin] The recycled trash database is unavailable.", "[Admin] The recycled trash database could not be read.",
                    "[Admin] Database compaction failed.");
            // split with limit -1 keeps trailing empty parts, so 4 parts mean exactly three Admin
            // replies say unavailable.
            assertEquals(4, refused.split("\\[Admin] The recycled trash database is unavailable", -1).length);
            // The refused file is left exactly as it was.
            assertEquals("SOMEONE ELSE'S FILE", Files.readString(server.data("trash.db")));
        }
    }

    @Test
    void retentionRemovesTheOldestByCountAgeAndSizeAndKeepsTheTotals() throws Exception {
        // This time is forty days back, past the 30-day limit used later.
        long old = System.currentTimeMillis() - 40L * 24 * 60 * 60 * 1000;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // Eight header bytes come before the single record built below.
        log.write(new byte[] {'R', 'T', 'D', 'B', 1, 0, 0, 0});
        log.write(batchRecord(1L, old, "Old", "IRON_INGOT", 12));
        try (ServerHarness server = new ServerHarness(folder)) {
            Files.createDirectories(server.data("trash.db").getParent());
            Files.write(server.data("trash.db"), log.toByteArray());
            server.start().run("join Steve", "join Alex", "join Admin op", "tick", "cmd Steve trash", "put Steve 0 DIRT 64",
                    "put Steve 1 DIRT 64", "close Steve", "cmd Alex trash", "put Alex 0 STONE 30", "put Alex 1 OAK_LOG 20", "close Alex");
            // 12 iron + 128 DIRT + 30 STONE + 20 OAK_LOG = 190.
            assertHas(server.run("cmd Admin rt info"), "Stored: 190 items", "Retention: disabled");

            server.edit("max_stored_items: 0", "max_stored_items: 100");
            server.edit("maintenance_interval_minutes: 10", "maintenance_interval_minutes: 1");
            long size = Files.size(server.data("trash.db"));
            assertHas(server.run("cmd Admin rt reload", "cmd Admin rt info"), "Retention: enabled, every 1 min");
            // At 20 ticks a second one minute is 1,200 ticks, so maintenance has not run after
            // 1,199 ticks and runs on the next one.
            assertFalse(server.run("tick 1199").contains("maintenance"));
            // Cutting 190 down to 100 removes 90 units, oldest first: Old's 12 iron, Steve's first
            // 64 DIRT and 14 of his second, leaving DIRT x50. The leaderboard and ever counts keep
            // the removed items.
            assertHas(server.run("tick", "cmd Admin rt view", "inv Admin", "close Admin", "cmd Admin rt leaderboard",
                    "cmd Admin rt collected_items dirt ever"), "Trash database maintenance removed 90 item units",
                    "2: DIRT x50", "#1 Steve - 128 items", "#3 Old - 12 items", "Dirt collected ever: 128");
            assertTrue(Files.size(server.data("trash.db")) < size);

            Files.write(server.data("trash.db"), log.toByteArray());
            server.edit("max_stored_items: 100", "max_stored_items: 0");
            server.edit("delete_after_days: 0", "delete_after_days: 30");
            server.stop();
            // The 40-day-old iron is past 30 days and goes at the next maintenance run, leaving
            // Steve's 5 DIRT. Old still leads the leaderboard with 12.
            server.start().run("join Steve", "join Admin op", "tick", "cmd Steve trash", "put Steve 0 DIRT 5", "close Steve", "tick 1200");
            assertHas(server.run("cmd Admin rt info", "cmd Admin rt leaderboard"), "Stored: 5 items, 1 database entries",
                    "#1 Old - 12 items");

            server.edit("delete_after_days: 30", "delete_after_days: 0");
            // 0.02 MB at 1,048,576 bytes per MB is 20,971.52 bytes, which rounds up to the bound
            // checked below.
            server.edit("max_database_size_mb: 0", "max_database_size_mb: 0.02");
            // 8 × 27 = 216 swords, each its own entry, take the file past 25,000 bytes.
            for (int trash = 0; trash < 8; trash++) {
                server.run("cmd Steve trash");
                for (int slot = 0; slot < 27; slot++) server.run("put Steve " + slot + " DIAMOND_SWORD 1");
                server.run("close Steve");
            }
            assertTrue(Files.size(server.data("trash.db")) > 25_000);
            String trimmed = server.run("cmd Admin rt reload", "tick 1200", "cmd Admin rt collected_items dirt currently",
                    "cmd Admin rt collected_items diamond_sword currently", "cmd Admin rt collected_items diamond_sword ever");
            assertTrue(Files.size(server.data("trash.db")) <= 20_972, "size " + Files.size(server.data("trash.db")));
            // Trimming goes oldest first, so the 5 DIRT are removed before any sword and only some
            // swords go; ever still counts all 216.
            assertHas(trimmed, "Dirt collected currently: 0", "Diamond Sword collected ever: 216");
            // This pulls the current sword count out of the output.
            int swords = Integer.parseInt(trimmed.replaceAll("(?s).*Diamond Sword collected currently: (\\d+).*", "$1"));
            assertTrue(swords > 100 && swords < 216, trimmed);
        }
    }

    @Test
    void metricsAreSentFromTheirOwnThreadAndStopWhenTurnedOff() throws Exception {
        // The loopback listener with a backlog of one receives the reporter's HTTPS proxy
        // connection through https.proxyPort, and it never answers.
        try (ServerSocket proxy = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()); ServerHarness server = new ServerHarness(folder)) {
            System.setProperty("https.proxyPort", Integer.toString(proxy.getLocalPort()));
            Path shared = Files.createDirectories(folder.resolve("plugins/bStats")).resolve("config.yml");
            // The shared bStats config is enabled, with a random server id.
            Files.writeString(shared, "enabled: true\nserverUuid: \"" + UUID.randomUUID() + "\"\nlogFailedRequests: true\n");
            server.start();
            assertHas(server.log(), "bStats metrics enabled (service ID 34481).");
            assertTrue(reporterRunning());

            // The first report comes 3 to 6 minutes after start; the server ticks until it reaches this machine.
            proxy.setSoTimeout(50);
            String request = null;
            long started = System.nanoTime();
            // Each pass ticks once and waits up to 50 ms for a connection, giving up after 400
            // seconds.
            while (request == null && System.nanoTime() - started < 400_000_000_000L) {
                server.run("tick");
                try (Socket socket = proxy.accept()) {
                    request = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII)).readLine();
                } catch (SocketTimeoutException waiting) {
                    // No request yet.
                }
            }
            // The request must not come sooner than 170 seconds after start.
            assertTrue(System.nanoTime() - started > 170_000_000_000L);
            // The first line must be a proxy CONNECT to bstats.org on port 443, compared in lower
            // case. valueOf turns a missing request into "null", so the assert fails here instead
            // of throwing.
            assertEquals("connect bstats.org:443 http/1.1", String.valueOf(request).toLowerCase());
            // The failure warning comes from the reporter's thread, so this waits up to 5 seconds
            // (100 × 50 ms) for it.
            for (int wait = 0; wait < 100 && !server.log().contains("Could not send bStats metrics"); wait++) Thread.sleep(50);
            assertHas(server.log(), "[WARNING] [RecycledTrash] Could not send bStats metrics");

            server.edit("metrics:\n  enabled: true", "metrics:\n  enabled: false");
            // With the plugin's metrics switch off, a reload stops the reporter.
            server.run("cmd console recycledtrash reload");
            assertFalse(reporterRunning());
            server.edit("metrics:\n  enabled: false", "metrics:\n  enabled: true");
            // With the shared bStats config off, the reporter stays off even though the plugin's
            // switch is on.
            Files.writeString(shared, Files.readString(shared).replace("enabled: true", "enabled: false"));
            server.run("cmd console recycledtrash reload");
            assertFalse(reporterRunning());
            Files.writeString(shared, Files.readString(shared).replace("enabled: false", "enabled: true"));
            server.run("cmd console recycledtrash reload");
            assertTrue(reporterRunning());
            // Three parts mean the enable line was logged twice: at start and at this last reload.
            assertEquals(3, server.log().split("bStats metrics enabled").length);
            server.stop();
            assertFalse(reporterRunning());
        } finally {
            // Resetting the port afterwards keeps the closed listener's port from staying set.
            System.setProperty("https.proxyPort", "9");
        }
    }

    /** Whether the reporter's thread is alive, waiting up to two seconds for it to end. */
    private static boolean reporterRunning() throws InterruptedException {
        // This checks 40 times with 50 ms between, about two seconds in all.
        for (int wait = 0; wait < 40; wait++) {
            if (Thread.getAllStackTraces().keySet().stream().noneMatch(thread -> thread.getName().equals("RecycledTrash-bStats"))) {
                return false;
            }
            Thread.sleep(50);
        }
        // The thread is still alive after the full wait.
        return true;
    }
}
