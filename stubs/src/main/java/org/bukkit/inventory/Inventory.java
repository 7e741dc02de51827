/* Stand-in for the Bukkit API, written from the plugin's calls for the console server in stubs/; not Bukkit's source. */
package org.bukkit.inventory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.entity.HumanEntity;

/** Slots of item stacks, with a holder, a title and the players who have it open. */
public class Inventory {
    private final InventoryHolder holder;
    private final ItemStack[] contents;
    private final String title;
    private final List<HumanEntity> viewers = new ArrayList<>();

    public Inventory(InventoryHolder holder, int size, String title) {
        this.holder = holder;
        this.contents = new ItemStack[size];
        this.title = title;
    }

    public int getSize() { return contents.length; }
    public String getTitle() { return title; }
    public InventoryHolder getHolder() { return holder; }
    public ItemStack getItem(int index) { return contents[index]; }
    public ItemStack[] getContents() { return contents.clone(); }
    public List<HumanEntity> getViewers() { return new ArrayList<>(viewers); }
    public void addViewer(HumanEntity viewer) { viewers.add(viewer); }
    public void removeViewer(HumanEntity viewer) { viewers.remove(viewer); }

    public void setItem(int index, ItemStack item) {
        contents[index] = item == null || item.getType() == Material.AIR ? null : item.clone();
    }

    /** Fills similar stacks up to their max, then empty slots; returns what did not fit. */
    public Map<Integer, ItemStack> addItem(ItemStack item) {
        int remaining = item.getAmount();
        for (int pass = 0; pass < 2; pass++) {
            for (int slot = 0; slot < contents.length && remaining > 0; slot++) {
                ItemStack current = contents[slot];
                if (pass == 0 ? current == null || !current.isSimilar(item) : current != null) continue;
                if (current == null) {
                    current = item.clone();
                    current.setAmount(0);
                    contents[slot] = current;
                }
                int moved = Math.max(0, Math.min(remaining, item.getMaxStackSize() - current.getAmount()));
                current.setAmount(current.getAmount() + moved);
                remaining -= moved;
            }
        }
        Map<Integer, ItemStack> left = new HashMap<>();
        if (remaining > 0) {
            ItemStack rest = item.clone();
            rest.setAmount(remaining);
            left.put(0, rest);
        }
        return left;
    }
}
