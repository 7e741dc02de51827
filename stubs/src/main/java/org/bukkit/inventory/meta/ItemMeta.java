/* Stand-in for the Bukkit API, written from the plugin's calls for the console server in stubs/; not Bukkit's source. */
package org.bukkit.inventory.meta;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/** Display name, lore and enchantments (by name and level) of an item. */
public class ItemMeta implements Cloneable {
    private String displayName;
    private List<String> lore;
    private Map<String, Integer> enchants = new TreeMap<>();

    public boolean hasDisplayName() { return displayName != null; }
    public String getDisplayName() { return displayName; }
    public void setDisplayName(String name) { displayName = name; }
    public boolean hasLore() { return lore != null && !lore.isEmpty(); }
    public List<String> getLore() { return lore == null ? null : new ArrayList<>(lore); }
    public void setLore(List<String> lore) { this.lore = lore == null ? null : new ArrayList<>(lore); }
    public boolean hasEnchants() { return !enchants.isEmpty(); }
    public Map<String, Integer> getEnchants() { return new TreeMap<>(enchants); }
    /**
     * Enchantments are plain name strings here, and any level is stored with no check and no
     * result; Bukkit's addEnchant takes an Enchantment and a flag to ignore the level limit, and
     * returns whether the meta changed.
     */
    public void addEnchant(String enchantment, int level) { enchants.put(enchantment, level); }

    /** The saved form; empty when nothing is set. */
    public Map<String, Object> serialize() {
        Map<String, Object> saved = new LinkedHashMap<>();
        if (displayName != null) saved.put("display-name", displayName);
        if (lore != null) saved.put("lore", new ArrayList<>(lore));
        if (!enchants.isEmpty()) saved.put("enchants", new TreeMap<>(enchants));
        return saved;
    }

    /** Reads a saved form into this meta. */
    public void load(Map<?, ?> saved) {
        if (saved.get("display-name") != null) displayName = String.valueOf(saved.get("display-name"));
        if (saved.get("lore") instanceof List<?> savedLore) {
            lore = new ArrayList<>();
            savedLore.forEach(line -> lore.add(String.valueOf(line)));
        }
        enchants = levels(saved.get("enchants"));
    }

    protected static Map<String, Integer> levels(Object saved) {
        Map<String, Integer> result = new TreeMap<>();
        if (saved instanceof Map<?, ?> map) {
            map.forEach((name, level) -> result.put(String.valueOf(name), ((Number) level).intValue()));
        }
        return result;
    }

    @Override
    public ItemMeta clone() {
        try {
            ItemMeta copy = (ItemMeta) super.clone();
            copy.setLore(lore);
            copy.enchants = new TreeMap<>(enchants);
            return copy;
        } catch (CloneNotSupportedException impossible) {
            throw new AssertionError(impossible);
        }
    }

    @Override
    public boolean equals(Object other) {
        return other != null && other.getClass() == getClass() && serialize().equals(((ItemMeta) other).serialize());
    }

    @Override
    public int hashCode() { return serialize().hashCode(); }
}
