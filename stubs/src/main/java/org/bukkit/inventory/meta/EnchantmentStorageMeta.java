/* Stand-in for the Bukkit API, written from the plugin's calls for the console server in stubs/; not Bukkit's source. */
package org.bukkit.inventory.meta;

import java.util.Map;
import java.util.TreeMap;

/** The meta of an enchanted book: it stores enchantments rather than having them. */
public class EnchantmentStorageMeta extends ItemMeta {
    private Map<String, Integer> stored = new TreeMap<>();

    public boolean hasStoredEnchants() { return !stored.isEmpty(); }
    public Map<String, Integer> getStoredEnchants() { return new TreeMap<>(stored); }
    public void addStoredEnchant(String enchantment, int level) { stored.put(enchantment, level); }

    @Override
    public Map<String, Object> serialize() {
        Map<String, Object> saved = super.serialize();
        if (!stored.isEmpty()) saved.put("stored-enchants", new TreeMap<>(stored));
        return saved;
    }

    @Override
    public void load(Map<?, ?> saved) {
        super.load(saved);
        stored = levels(saved.get("stored-enchants"));
    }

    @Override
    public EnchantmentStorageMeta clone() {
        EnchantmentStorageMeta copy = (EnchantmentStorageMeta) super.clone();
        copy.stored = new TreeMap<>(stored);
        return copy;
    }
}
