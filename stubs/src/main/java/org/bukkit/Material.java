/* Stand-in for the Bukkit API, written from the plugin's calls for the console server in stubs/; not Bukkit's source. */
package org.bukkit;

import java.util.Locale;

/** The materials the plugin names, and a few ordinary items with stack sizes 64, 16 and 1. */
public enum Material {
    AIR(0), LAVA(0),
    GRAY_STAINED_GLASS_PANE(64), LIME_STAINED_GLASS_PANE(64), YELLOW_STAINED_GLASS_PANE(64),
    RED_STAINED_GLASS_PANE(64),
    DIRT(64), COBBLESTONE(64), STONE(64), OAK_LOG(64), DIAMOND(64), IRON_INGOT(64), ROTTEN_FLESH(64),
    ENDER_PEARL(16), EGG(16),
    DIAMOND_SWORD(1), IRON_PICKAXE(1), ENCHANTED_BOOK(1);

    private final int maxStackSize;

    Material(int maxStackSize) {
        this.maxStackSize = maxStackSize;
    }

    public boolean isItem() { return maxStackSize > 0; }
    public int getMaxStackSize() { return maxStackSize; }

    /** The material of that name, ignoring case, or null. */
    public static Material matchMaterial(String name) {
        try {
            return valueOf(name.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException unknown) {
            return null;
        }
    }
}
