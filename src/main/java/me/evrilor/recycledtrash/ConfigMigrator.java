/*
 * Brings an existing config.yml up to date by editing it as plain text lines instead of through a
 * YAML parser, so comments and layout survive. apply reads the file once, passes one mutable line
 * list through five migration steps in a fixed order, and writes it back only when at least one
 * step reports a change. Each step finds its root section by scanning the lines again, so
 * insertions made by earlier steps never leave stale indexes behind. A missing section is appended
 * whole at the end of the file. For existing auto_recycle and database sections, only absent
 * two-space keys are inserted at the end of that section.
 */
package me.evrilor.recycledtrash;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

/**
 * Adds newly introduced settings to old server configurations without resetting
 * them or discarding comments. Existing user values are always left unchanged.
 */
public final class ConfigMigrator {
    private ConfigMigrator() {
    }

    public static void apply(RecycledTrashPlugin plugin) {
        File file = new File(plugin.getDataFolder(), "config.yml");
        // With no file there is nothing to migrate; the plugin calls saveDefaultConfig before this
        // runs.
        if (!file.isFile()) return;
        try {
            // The lines are copied into an ArrayList so the migrations can insert into it; the
            // list returned by readAllLines is not guaranteed to be modifiable.
            List<String> lines = new ArrayList<>(
                    Files.readAllLines(file.toPath(), StandardCharsets.UTF_8));
            boolean changed = false;
            // The non-short-circuit |= runs every migration, even after an earlier one has already
            // reported a change.
            changed |= migrateAutoRecycle(lines);
            changed |= migrateLavaRecycle(lines);
            changed |= migrateAdminView(lines);
            changed |= migrateTrashConfirmation(lines);
            changed |= migrateDatabase(lines);
            if (changed) {
                Files.write(file.toPath(), lines, StandardCharsets.UTF_8);
                // Reloads so the plugin's in-memory configuration sees the keys that were just
                // written.
                plugin.reloadConfig();
            }
        } catch (IOException exception) {
            // The exception is logged and not rethrown, so enabling the plugin continues.
            plugin.getLogger().log(Level.WARNING,
                    "Could not migrate Recycled Trash config.yml. "
                            + "Built-in defaults will be used where possible.", exception);
        }
    }

    private static boolean migrateAutoRecycle(List<String> lines) {
        // The header must be exactly "auto_recycle:" at column zero; an inline form such as
        // "auto_recycle: {}" is not recognised, and a full block would be appended instead.
        Section section = findRootSection(lines, "auto_recycle:");
        if (section == null) {
            append(lines, "",
                    "# Automatically recycle dropped items shortly before despawn.",
                    "auto_recycle:",
                    "  enabled: true",
                    "  scope: PLAYER_VIEW_DISTANCE",
                    "  seconds_before_despawn: 10.0",
                    "  item_despawn_ticks: 6000",
                    "  check_interval_ticks: 20",
                    "  filter_mode: BLACKLIST",
                    "  materials: []",
                    "  minimum_amount: 1",
                    "  ignore_named_items: false");
            return true;
        }
        // The scope default follows require_player_render_distance: true, or an absent or
        // unreadable value, gives PLAYER_VIEW_DISTANCE; false gives ALL_LOADED_CHUNKS.
        boolean requireRenderDistance = readBoolean(
                lines, section, "require_player_render_distance", true);
        List<String> additions = new ArrayList<>();
        addIfMissing(lines, section, additions, "scope",
                requireRenderDistance ? "PLAYER_VIEW_DISTANCE" : "ALL_LOADED_CHUNKS");
        addIfMissing(lines, section, additions, "filter_mode", "BLACKLIST");
        addIfMissing(lines, section, additions, "materials", "[]");
        addIfMissing(lines, section, additions, "minimum_amount", "1");
        addIfMissing(lines, section, additions, "ignore_named_items", "false");
        if (additions.isEmpty()) return false;
        // Inserting before the next unindented line keeps the new keys inside the section; any
        // blank or comment lines at the end of the section stay above them.
        lines.addAll(section.end, additions);
        return true;
    }

    private static boolean migrateLavaRecycle(List<String> lines) {
        // Appends only when the whole section is missing; keys inside an existing section are not
        // checked.
        if (findRootSection(lines, "lava_recycle:") != null) return false;
        append(lines, "",
                "# Recycle item entities when lava would start destroying them.",
                "lava_recycle:",
                "  enabled: true");
        return true;
    }

    private static boolean migrateAdminView(List<String> lines) {
        if (findRootSection(lines, "admin_view:") != null) return false;
        append(lines, "", "admin_view:", "  show_provenance: true");
        return true;
    }

    private static boolean migrateTrashConfirmation(List<String> lines) {
        if (findRootSection(lines, "trash_confirmation:") != null) return false;
        append(lines, "",
                "# Confirm /trash submissions containing enchanted items.",
                "trash_confirmation:",
                "  enchanted_items: true",
                "  title: \"Confirm enchanted trash\"");
        return true;
    }

    private static boolean migrateDatabase(List<String> lines) {
        Section section = findRootSection(lines, "database:");
        if (section == null) {
            append(lines, "", "database:",
                    "  group_similar_items: true",
                    "  retention:",
                    "    max_stored_items: 0",
                    "    max_database_size_mb: 0",
                    "    delete_after_days: 0",
                    "    maintenance_interval_minutes: 10",
                    "    compact_after_cleanup: true");
            return true;
        }
        List<String> additions = new ArrayList<>();
        addIfMissing(lines, section, additions, "group_similar_items", "true");
        // Only the two-space retention header is checked; its four-space child keys are not filled
        // in one by one, so a partial retention block is left as it is.
        if (!hasIndentedKey(lines, section, 2, "retention")) {
            additions.add("  retention:");
            additions.add("    max_stored_items: 0");
            additions.add("    max_database_size_mb: 0");
            additions.add("    delete_after_days: 0");
            additions.add("    maintenance_interval_minutes: 10");
            additions.add("    compact_after_cleanup: true");
        }
        if (additions.isEmpty()) return false;
        lines.addAll(section.end, additions);
        return true;
    }

    private static void addIfMissing(List<String> lines, Section section,
                                     List<String> additions, String key, String value) {
        // The value is written as given, so "[]" stays a YAML empty list and "true" stays a
        // boolean.
        if (!hasIndentedKey(lines, section, 2, key)) additions.add("  " + key + ": " + value);
    }

    private static boolean hasIndentedKey(List<String> lines, Section section,
                                          int indentation, String key) {
        // The prefix includes the colon, so "scope" does not match "scope_x:". Indentation must
        // also be exact: with indentation 2, the line "    scope:" fails because its third
        // character is a space.
        String prefix = repeatSpace(indentation) + key + ":";
        for (int i = section.start + 1; i < section.end; i++) {
            if (lines.get(i).startsWith(prefix)) return true;
        }
        return false;
    }

    private static boolean readBoolean(List<String> lines, Section section,
                                       String key, boolean fallback) {
        // A value such as "yes" or "true # note" equals neither true nor false, so scanning goes
        // on and the fallback may be returned.
        String prefix = "  " + key + ":";
        for (int i = section.start + 1; i < section.end; i++) {
            String line = lines.get(i);
            if (line.startsWith(prefix)) {
                String value = line.substring(prefix.length()).trim();
                if (value.equalsIgnoreCase("true")) return true;
                if (value.equalsIgnoreCase("false")) return false;
            }
        }
        return fallback;
    }

    // A root section runs until the next unindented, non-comment, non-blank line.
    private static Section findRootSection(List<String> lines, String key) {
        // Only the first matching header is used.
        for (int i = 0; i < lines.size(); i++) {
            if (!lines.get(i).trim().equals(key) || leadingSpaces(lines.get(i)) != 0) continue;
            int end = lines.size();
            for (int j = i + 1; j < lines.size(); j++) {
                String line = lines.get(j);
                String trimmed = line.trim();
                // Blank and comment lines never close a section, even when they are unindented.
                if (trimmed.isEmpty() || trimmed.startsWith("#")) continue;
                if (leadingSpaces(line) == 0) {
                    end = j;
                    break;
                }
            }
            // start is the header index and end is exclusive; for ["a:", "  x: 1", "", "b:"] and
            // key "a:" the result is start 0, end 3.
            return new Section(i, end);
        }
        return null;
    }

    private static int leadingSpaces(String value) {
        int count = 0;
        while (count < value.length() && value.charAt(count) == ' ') count++;
        return count;
    }

    private static String repeatSpace(int count) {
        StringBuilder builder = new StringBuilder(count);
        for (int i = 0; i < count; i++) builder.append(' ');
        return builder.toString();
    }

    private static void append(List<String> target, String... lines) {
        // Adds the lines at the end in argument order; the leading "" that callers pass leaves a
        // blank line before the new section.
        for (String line : lines) target.add(line);
    }

    /**
     * Half-open range [start, end) of indexes into the line list; it is valid only until the list
     * is next modified.
     */
    private static final class Section {
        private final int start;
        private final int end;

        private Section(int start, int end) {
            this.start = start;
            this.end = end;
        }
    }
}
