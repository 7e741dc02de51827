/*
 * Reports server statistics to the bStats service, using a shared settings file in a bStats folder
 * beside the plugin's data folder. start creates that file if needed, builds one reporter and
 * keeps it in the static active field; reconfigure and stop shut its executor down and clear it.
 * On the reporter's daemon thread, scheduleSubmission rereads the shared settings, hops to the
 * server thread to collect data through the Bukkit API, then hands the JSON back to the executor,
 * where send gzips and POSTs it.
 */
package me.evrilor.recycledtrash.metrics;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.HttpsURLConnection;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

public final class BStatsReporter {
    private static final int SERVICE_ID = 34481;
    private static final String ENDPOINT = "https://bStats.org/api/v2/data/bukkit";
    private static final String METRICS_VERSION = "3.2.1";

    /**
     * Volatile because it is read on the executor thread and written under the class lock; each
     * reporter compares it with itself to tell whether it has been replaced.
     */
    private static volatile BStatsReporter active;

    private final JavaPlugin plugin;
    private final File sharedConfig;
    private final String serverUuid;
    private final boolean logFailedRequests;
    private final boolean logSentData;
    private final boolean logResponseStatusText;
    private final ScheduledExecutorService executor;

    private BStatsReporter(JavaPlugin plugin, File sharedConfig, Settings settings) {
        this.plugin = plugin;
        this.sharedConfig = sharedConfig;
        this.serverUuid = settings.get("serverUuid", "");
        this.logFailedRequests = settings.bool("logFailedRequests", false);
        this.logSentData = settings.bool("logSentData", false);
        this.logResponseStatusText = settings.bool("logResponseStatusText", false);
        // One daemon thread carries both the timers and the network sends, so sends run one after
        // another and the thread never keeps the JVM alive.
        this.executor = Executors.newSingleThreadScheduledExecutor(runnable -> {
            Thread thread = new Thread(runnable, "RecycledTrash-bStats");
            thread.setDaemon(true);
            return thread;
        });
    }

    public static synchronized void start(JavaPlugin plugin) {
        // Only one reporter may exist; the plugin's own metrics.enabled setting and the shared
        // enabled key can each turn reporting off.
        if (active != null || !plugin.getConfig().getBoolean("metrics.enabled", true)) {
            return;
        }
        try {
            File sharedConfig = new File(new File(plugin.getDataFolder().getParentFile(), "bStats"), "config.yml");
            Settings settings = ensureSettings(sharedConfig);
            if (!settings.bool("enabled", true)) {
                return;
            }
            BStatsReporter reporter = new BStatsReporter(plugin, sharedConfig, settings);
            active = reporter;
            reporter.schedule();
            plugin.getLogger().info("bStats metrics enabled (service ID " + SERVICE_ID + ").");
        } catch (Exception exception) {
            plugin.getLogger().log(Level.WARNING, "Could not initialize bStats metrics", exception);
        }
    }

    public static synchronized void reconfigure(JavaPlugin plugin) {
        stop();
        start(plugin);
    }

    public static synchronized void stop() {
        if (active != null) {
            // shutdownNow attempts to interrupt a send in progress; a task that still runs
            // afterwards finds active changed and stops itself.
            active.executor.shutdownNow();
            active = null;
        }
    }

    private void schedule() {
        // The first submission lands at a random point 3 to 6 minutes after start; the repeating
        // one begins a further 0 to 30 minutes later, then fires every 30 minutes. Draws of 0.5
        // and 0.2 give 270,000 ms and 630,000 ms.
        long minimumDelayMs = 1000L * 60L * 3L;
        long randomBatchWindowMs = minimumDelayMs;
        long initialDelayMs = (long) (minimumDelayMs + Math.random() * randomBatchWindowMs);
        long submitIntervalMs = 1000L * 60L * 30L;
        long randomSubmitIntervalMs = (long) (submitIntervalMs * Math.random());
        executor.schedule(this::scheduleSubmission, initialDelayMs, TimeUnit.MILLISECONDS);
        executor.scheduleAtFixedRate(this::scheduleSubmission,
                initialDelayMs + randomSubmitIntervalMs,
                submitIntervalMs,
                TimeUnit.MILLISECONDS);
    }

    private void scheduleSubmission() {
        // A reporter that was replaced, or whose plugin is disabled, shuts its own executor down
        // instead of sending.
        if (active != this || !plugin.isEnabled()) {
            executor.shutdown();
            return;
        }
        try {
            // The shared file is reread on every run, so setting enabled to false there pauses
            // reporting without a restart.
            Settings settings = readSettings(sharedConfig);
            if (!settings.bool("enabled", true)) {
                return;
            }
            // Payload building calls the Bukkit API, so it is queued onto the main server thread;
            // the finished string goes back to the executor so the HTTP request never blocks a
            // server tick.
            Bukkit.getScheduler().runTask(plugin, () -> {
                // Rechecked on the main thread because a stop, a plugin disable or a config reload
                // may have happened since the executor queued this task.
                if (active != this || !plugin.isEnabled() || !plugin.getConfig().getBoolean("metrics.enabled", true)) {
                    return;
                }
                try {
                    String payload = buildPayload();
                    executor.execute(() -> send(payload));
                } catch (Exception exception) {
                    logFailure("Could not collect bStats metrics", exception);
                }
            });
        } catch (Exception exception) {
            logFailure("Could not schedule bStats metrics", exception);
        }
    }

    /**
     * Builds the JSON by hand from server, Java and OS facts plus this plugin's version and
     * service id; every string goes through quote, and customCharts is always an empty array.
     */
    private String buildPayload() {
        StringBuilder builder = new StringBuilder(420);
        builder.append('{');
        number(builder, "playerAmount", Bukkit.getOnlinePlayers().size()).append(',');
        number(builder, "onlineMode", Bukkit.getOnlineMode() ? 1 : 0).append(',');
        field(builder, "bukkitVersion", Bukkit.getVersion()).append(',');
        field(builder, "bukkitName", Bukkit.getName()).append(',');
        field(builder, "javaVersion", System.getProperty("java.version")).append(',');
        field(builder, "osName", System.getProperty("os.name")).append(',');
        field(builder, "osArch", System.getProperty("os.arch")).append(',');
        field(builder, "osVersion", System.getProperty("os.version")).append(',');
        number(builder, "coreCount", Runtime.getRuntime().availableProcessors()).append(',');
        builder.append("\"service\":{");
        field(builder, "pluginVersion", plugin.getDescription().getVersion()).append(',');
        number(builder, "id", SERVICE_ID).append(',');
        builder.append("\"customCharts\":[]},");
        field(builder, "serverUUID", serverUuid).append(',');
        field(builder, "metricsVersion", METRICS_VERSION).append('}');
        return builder.toString();
    }

    private void send(String payload) {
        HttpsURLConnection connection = null;
        try {
            if (logSentData) {
                plugin.getLogger().info("bStats request: " + payload);
            }

            // The payload is gzipped in memory first so the exact body length is known for
            // fixed-length streaming and matches the Content-Encoding header.
            ByteArrayOutputStream compressed = new ByteArrayOutputStream();
            try (GZIPOutputStream gzip = new GZIPOutputStream(compressed)) {
                gzip.write(payload.getBytes(StandardCharsets.UTF_8));
            }
            byte[] body = compressed.toByteArray();

            connection = (HttpsURLConnection) new URL(ENDPOINT).openConnection();
            connection.setConnectTimeout(10_000);
            connection.setReadTimeout(10_000);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Connection", "close");
            connection.setRequestProperty("Content-Encoding", "gzip");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("User-Agent", "Metrics-Service/1");
            connection.setFixedLengthStreamingMode(body.length);
            connection.setDoOutput(true);
            try (OutputStream output = connection.getOutputStream()) {
                output.write(body);
            }
            int responseCode = connection.getResponseCode();
            // The body is read only when status text logging is on or the status is outside 2xx;
            // codes of 400 and above carry their text on the error stream.
            boolean includeResponse = logResponseStatusText || responseCode < 200 || responseCode >= 300;
            if (includeResponse) {
                String response = readResponse(responseCode >= 400
                        ? connection.getErrorStream()
                        : connection.getInputStream());
                if (responseCode >= 200 && responseCode < 300) {
                    plugin.getLogger().info("bStats response: " + response);
                } else {
                    logFailure("bStats rejected metrics (HTTP " + responseCode + "): " + response, null);
                }
            }
        } catch (Exception exception) {
            logFailure("Could not send bStats metrics", exception);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Reads at most 4096 characters so a large body cannot flood the log; a null stream, which
     * getErrorStream can return, yields a placeholder.
     */
    private static String readResponse(InputStream input) throws IOException {
        if (input == null) {
            return "(no response body)";
        }
        StringBuilder builder = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(input, StandardCharsets.UTF_8))) {
            int value;
            while (builder.length() < 4096 && (value = reader.read()) != -1) {
                builder.append((char) value);
            }
        }
        return builder.toString();
    }

    private void logFailure(String message, Exception exception) {
        if (!logFailedRequests) {
            return;
        }
        if (exception == null) {
            plugin.getLogger().warning(message);
        } else {
            plugin.getLogger().log(Level.WARNING, message, exception);
        }
    }

    /**
     * Creates the shared file on first use, or appends a server UUID to an existing file that
     * lacks one; append mode keeps what an existing file already holds. The file is then reread so
     * the returned settings match the disk.
     */
    private static Settings ensureSettings(File file) throws IOException {
        File parent = file.getParentFile();
        if (!parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("Cannot create " + parent);
        }
        boolean existed = file.isFile();
        Settings settings = readSettings(file);
        boolean missingUuid = settings.get("serverUuid", "").isEmpty();
        if (!existed || missingUuid) {
            try (BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file, true), StandardCharsets.UTF_8))) {
                if (!existed) {
                    writer.write("# bStats global configuration: https://bstats.org/docs/server-owners\n");
                    writer.write("enabled: true\n");
                } else {
                    // Starts a fresh line in case the existing file does not end with a newline,
                    // which would glue the UUID onto its last entry.
                    writer.newLine();
                }
                if (missingUuid) {
                    writer.write("serverUuid: \"" + UUID.randomUUID() + "\"\n");
                }
                if (!existed) {
                    writer.write("logFailedRequests: false\nlogSentData: false\nlogResponseStatusText: false\n");
                }
            }
            settings = readSettings(file);
        }
        return settings;
    }

    /**
     * A line-based reader for flat key: value lines, not a full YAML parser; a missing file gives
     * empty settings, and a later duplicate key overwrites an earlier one.
     */
    private static Settings readSettings(File file) throws IOException {
        Settings settings = new Settings();
        if (!file.isFile()) {
            return settings;
        }
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                String trimmed = line.trim();
                if (trimmed.isEmpty() || trimmed.startsWith("#")) {
                    continue;
                }
                int separator = trimmed.indexOf(':');
                if (separator < 1) {
                    continue;
                }
                String key = trimmed.substring(0, separator).trim();
                String raw = trimmed.substring(separator + 1).trim();
                // Quoted values keep the text up to the matching closing quote, so serverUuid:
                // "abc" # note yields abc; without a closing quote the opening quote stays.
                // Unquoted values drop an inline comment starting with a space and #.
                if (raw.startsWith("\"") || raw.startsWith("'")) {
                    int end = raw.indexOf(raw.charAt(0), 1);
                    raw = end > 0 ? raw.substring(1, end) : raw;
                } else {
                    int comment = raw.indexOf(" #");
                    if (comment >= 0) {
                        raw = raw.substring(0, comment).trim();
                    }
                }
                settings.put(key, raw);
            }
        }
        return settings;
    }

    private static StringBuilder number(StringBuilder builder, String key, long value) {
        quote(builder, key).append(':').append(value);
        return builder;
    }

    private static StringBuilder field(StringBuilder builder, String key, String value) {
        quote(builder, key).append(':');
        // A null value, such as a missing system property, is written as an empty string rather
        // than null.
        return quote(builder, value == null ? "" : value);
    }

    private static StringBuilder quote(StringBuilder builder, String value) {
        builder.append('"');
        for (int index = 0; index < value.length(); index++) {
            char character = value.charAt(index);
            switch (character) {
                case '"' -> builder.append("\\\"");
                case '\\' -> builder.append("\\\\");
                case '\n' -> builder.append("\\n");
                case '\r' -> builder.append("\\r");
                case '\t' -> builder.append("\\t");
                default -> {
                    if (character < ' ') {
                        String hexadecimal = Integer.toHexString(character);
                        builder.append("\\u");
                        for (int pad = hexadecimal.length(); pad < 4; pad++) {
                            builder.append('0');
                        }
                        builder.append(hexadecimal);
                    } else {
                        builder.append(character);
                    }
                }
            }
        }
        return builder.append('"');
    }

    private static final class Settings extends HashMap<String, String> {
        private static final long serialVersionUID = 1L;

        String get(String key, String fallback) {
            String value = super.get(key);
            return value == null ? fallback : value;
        }

        /**
         * Only the text true, in any letter case, gives true; a missing key falls back to the
         * default, but any other present value such as yes gives false.
         */
        boolean bool(String key, boolean fallback) {
            return Boolean.parseBoolean(get(key, String.valueOf(fallback)));
        }
    }
}
