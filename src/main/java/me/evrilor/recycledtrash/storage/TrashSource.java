/*
 * Lists the three reasons an item batch can enter the recycle bin. Each constant carries a byte id
 * for storage and a label for display. fromId maps a stored id back to its constant, and parse
 * maps the words users type after source: to a constant. Both return null when nothing matches.
 */
package me.evrilor.recycledtrash.storage;

import java.util.Locale;

/** Why an item batch entered the recycle bin. */
public enum TrashSource {

    MANUAL((byte) 0, "Manual trash"),
    AUTO_RECYCLE((byte) 1, "Auto recycle"),
    MOB_DROP((byte) 2, "Mob drop");

    private final byte id;
    private final String displayName;

    TrashSource(byte id, String displayName) {
        this.id = id;
        this.displayName = displayName;
    }

    public byte getId() { return id; }
    public String getDisplayName() { return displayName; }

    /**
     * Scans the constants in order; an unknown id gives null, so callers reading stored data must
     * handle that.
     */
    public static TrashSource fromId(byte id) {
        for (TrashSource source : values()) {
            if (source.id == id) return source;
        }
        return null;
    }

    /** Parses user-facing search syntax such as {@code source:manual}. */
    public static TrashSource parse(String value) {
        if (value == null) return null;
        // Hyphens become underscores, so "mob-drop" and "auto-recycle" are accepted the same as
        // "mob_drop" and "auto_recycle".
        String normalized = value.trim().toLowerCase(Locale.ROOT).replace('-', '_');
        if (normalized.equals("manual") || normalized.equals("player")
                || normalized.equals("trash")) {
            return MANUAL;
        }
        if (normalized.equals("auto") || normalized.equals("automatic")
                || normalized.equals("auto_recycle")) {
            return AUTO_RECYCLE;
        }
        if (normalized.equals("mob") || normalized.equals("mob_drop")
                || normalized.equals("mob_grinder") || normalized.equals("grinder")) {
            return MOB_DROP;
        }
        return null;
    }
}
