/* Stand-in for the Bukkit API, written from the plugin's calls for the console server in stubs/; not Bukkit's source. */
package org.bukkit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.event.entity.EntityDropItemEvent;
import org.bukkit.event.entity.ItemSpawnEvent;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.event.world.ChunkUnloadEvent;
import org.bukkit.inventory.ItemStack;

/** The one world: its chunks and item entities. */
public final class World {
    private final String name;
    private final Map<Long, Chunk> chunks = new HashMap<>();
    private final List<Item> items = new ArrayList<>();
    private int nextNumber = 1;

    World(String name) {
        this.name = name;
    }

    public String getName() { return name; }

    public Chunk getChunkAt(int x, int z) {
        return chunks.computeIfAbsent(((long) x << 32) ^ (z & 0xFFFFFFFFL), key -> new Chunk(this, x, z));
    }

    public boolean isChunkLoaded(int x, int z) {
        return getChunkAt(x, z).isLoaded();
    }

    public Chunk[] getLoadedChunks() {
        return chunks.values().stream().filter(Chunk::isLoaded).toArray(Chunk[]::new);
    }

    /** Item entities that are not removed, in spawn order. */
    public List<Item> getItems() {
        List<Item> alive = new ArrayList<>();
        for (Item item : items) {
            if (!item.isDead()) alive.add(item);
        }
        return alive;
    }

    public Item getItem(int number) {
        for (Item item : getItems()) {
            if (item.getNumber() == number) return item;
        }
        return null;
    }

    public Item dropItem(Location location, ItemStack item) {
        return spawnItem(location, item, null);
    }

    public Item dropItemNaturally(Location location, ItemStack item) {
        return spawnItem(location, item, null);
    }

    /**
     * Spawns an item entity; a dropper fires EntityDropItemEvent first. Returns null when an event
     * was cancelled.
     */
    public Item spawnItem(Location location, ItemStack stack, LivingEntity dropper) {
        Item item = new Item(nextNumber++, location, stack);
        getChunkAt(location.getBlockX() >> 4, location.getBlockZ() >> 4);
        if (dropper != null) {
            EntityDropItemEvent drop = new EntityDropItemEvent(dropper, item);
            Bukkit.getServer().getPluginManager().callEvent(drop);
            if (drop.isCancelled()) return null;
        }
        items.add(item);
        ItemSpawnEvent spawn = new ItemSpawnEvent(item);
        Bukkit.getServer().getPluginManager().callEvent(spawn);
        if (!spawn.isCancelled()) return item;
        item.remove();
        return null;
    }

    /** Loads or unloads a chunk; unload events fire while its entities are still valid. */
    public void setChunkLoaded(int x, int z, boolean loaded) {
        Chunk chunk = getChunkAt(x, z);
        if (chunk.isLoaded() == loaded) return;
        if (loaded) {
            chunk.setLoaded(true);
            Bukkit.getServer().getPluginManager().callEvent(new ChunkLoadEvent(chunk));
        } else {
            Bukkit.getServer().getPluginManager().callEvent(new ChunkUnloadEvent(chunk));
            chunk.setLoaded(false);
        }
    }

    void tick() {
        items.removeIf(Item::isDead);
        for (Item item : getItems()) item.tick();
    }
}
