/*
 * Turns a free-form search string into filters for the recycle bin. The text is split on
 * whitespace: player: and source: tokens become filters on batch metadata, and every other token
 * becomes a lowercase text term. The repository checks each batch with matchesMeta, then each item
 * with matchesItem. hasItemTerms lets it skip the per-item check when there are no text terms. A
 * query with any malformed filter token is marked invalid and matches no batch.
 */
package me.evrilor.recycledtrash.storage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Parses recycle bin search syntax.
 *
 * Examples: {@code diamond_sword source:manual} or
 * {@code player:someplayer diamond}. Free text matches item materials and
 * display names.
 */
public final class TrashSearchQuery {

    private final String original;
    private final List<String> textTerms;
    private final String playerTerm;
    private final TrashSource source;
    private final boolean valid;

    private TrashSearchQuery(String original, List<String> textTerms,
                             String playerTerm, TrashSource source, boolean valid) {
        this.original = original;
        this.textTerms = textTerms;
        this.playerTerm = playerTerm;
        this.source = source;
        this.valid = valid;
    }

    /**
     * Null or blank input yields an empty, valid query that matches everything; for example,
     * "Diamond_Sword source:manual" gives the text term "diamond sword" and the source MANUAL.
     */
    public static TrashSearchQuery parse(String input) {
        String raw = input == null ? "" : input.trim();
        if (raw.isEmpty()) {
            return new TrashSearchQuery("", Collections.<String>emptyList(), null, null, true);
        }

        List<String> text = new ArrayList<String>();
        String player = null;
        TrashSource source = null;
        boolean valid = true;

        for (String token : raw.split("\\s+")) {
            String lower = token.toLowerCase(Locale.ROOT);
            if (lower.startsWith("player:")) {
                // The value comes from the lowercased token, so player matching ignores case; if
                // several player: tokens appear, the last one wins.
                String value = lower.substring("player:".length()).trim();
                if (value.isEmpty()) valid = false; else player = value;
            } else if (lower.startsWith("source:")) {
                // A later source: token replaces the earlier source, but valid never returns to
                // true, so "source:foo source:manual" still matches nothing.
                source = TrashSource.parse(lower.substring("source:".length()));
                if (source == null) valid = false;
            } else {
                // Underscores become spaces so a typed "diamond_sword" lines up with the material
                // name DIAMOND_SWORD, which matchesItem renders as "diamond sword".
                String term = lower.replace('_', ' ');
                if (!term.isEmpty()) text.add(term);
            }
        }
        return new TrashSearchQuery(raw, text, player, source, valid);
    }

    public boolean isEmpty() { return original.isEmpty(); }
    public boolean isValid() { return valid; }
    public String getOriginal() { return original; }

    boolean matchesMeta(TrashRepository.BatchMeta meta) {
        if (!valid) return false;
        if (source != null && meta.getSource() != source) return false;
        if (playerTerm != null) {
            String name = meta.getPlayerName();
            // This is a substring test, so "player:ste" matches a batch whose stored name is
            // "Steve"; a batch with no player name never passes a player filter.
            return name != null && name.toLowerCase(Locale.ROOT).contains(playerTerm);
        }
        return true;
    }

    boolean hasItemTerms() { return !textTerms.isEmpty(); }

    boolean matchesItem(ItemStack item) {
        if (textTerms.isEmpty()) return true;
        // The search text is the material name with spaces in place of underscores, plus the
        // display name if the item has one, all lowercased.
        StringBuilder haystack = new StringBuilder(
                item.getType().name().replace('_', ' ').toLowerCase(Locale.ROOT));
        ItemMeta meta = item.getItemMeta();
        if (meta != null && meta.hasDisplayName()) {
            haystack.append(' ').append(meta.getDisplayName().toLowerCase(Locale.ROOT));
        }
        String searchable = haystack.toString();
        for (String term : textTerms) {
            // Terms are ANDed: each one must appear somewhere in the combined text, though not
            // necessarily in the same name.
            if (!searchable.contains(term)) return false;
        }
        return true;
    }
}
