/* Stand-in for the Bukkit API, written from the plugin's calls for the console server in stubs/; not Bukkit's source. */
package org.bukkit.inventory;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import org.bukkit.Material;
import org.bukkit.inventory.meta.EnchantmentStorageMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.yaml.snakeyaml.Yaml;

/** A stack of one material with an amount and item meta. */
public class ItemStack implements Cloneable {
    private final Material type;
    private int amount;
    private ItemMeta meta;

    public ItemStack(Material type) {
        this(type, 1);
    }

    public ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public Material getType() { return type; }
    public int getAmount() { return amount; }
    public void setAmount(int amount) { this.amount = amount; }
    public int getMaxStackSize() { return type.getMaxStackSize(); }

    /** A copy of the meta; null for AIR. Enchanted books get an EnchantmentStorageMeta. */
    public ItemMeta getItemMeta() {
        if (type == Material.AIR) return null;
        if (meta != null) return meta.clone();
        return type == Material.ENCHANTED_BOOK ? new EnchantmentStorageMeta() : new ItemMeta();
    }

    public boolean setItemMeta(ItemMeta itemMeta) {
        meta = itemMeta == null ? null : itemMeta.clone();
        return true;
    }

    /** Same type and meta; the amount does not count. */
    public boolean isSimilar(ItemStack stack) {
        return stack != null && type == stack.type && Objects.equals(getItemMeta(), stack.getItemMeta());
    }

    @Override
    public ItemStack clone() {
        ItemStack copy = new ItemStack(type, amount);
        copy.meta = meta == null ? null : meta.clone();
        return copy;
    }

    /** The saved form, as YAML stores it. */
    public Map<String, Object> serialize() {
        Map<String, Object> saved = new LinkedHashMap<>();
        saved.put("type", type.name());
        saved.put("amount", amount);
        Map<String, Object> savedMeta = meta == null ? Map.of() : meta.serialize();
        if (!savedMeta.isEmpty()) saved.put("meta", savedMeta);
        return saved;
    }

    public static ItemStack deserialize(Map<?, ?> saved) {
        ItemStack item = new ItemStack(Material.valueOf(String.valueOf(saved.get("type"))),
                ((Number) saved.get("amount")).intValue());
        if (saved.get("meta") instanceof Map<?, ?> savedMeta) {
            ItemMeta itemMeta = item.getItemMeta();
            itemMeta.load(savedMeta);
            item.setItemMeta(itemMeta);
        }
        return item;
    }

    public byte[] serializeAsBytes() {
        return new Yaml().dump(serialize()).getBytes(StandardCharsets.UTF_8);
    }

    public static ItemStack deserializeBytes(byte[] bytes) {
        return deserialize(new Yaml().<Map<?, ?>>load(new String(bytes, StandardCharsets.UTF_8)));
    }

    /** How the console prints a stack: material, amount, then name, enchantments and lore. */
    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(type + " x" + amount);
        ItemMeta shown = getItemMeta();
        if (shown == null) return text.toString();
        if (shown.hasDisplayName()) text.append(" name=\"").append(shown.getDisplayName()).append('"');
        if (shown.hasEnchants()) text.append(" enchants=").append(shown.getEnchants());
        if (shown instanceof EnchantmentStorageMeta book && book.hasStoredEnchants()) {
            text.append(" stored=").append(book.getStoredEnchants());
        }
        if (shown.hasLore()) text.append(" lore=[").append(String.join(" | ", shown.getLore())).append(']');
        return text.toString();
    }
}
