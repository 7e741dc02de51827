/* Stand-in for the Bukkit API, written from the plugin's calls for the console server in stubs/; not Bukkit's source. */
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.event.entity.ItemDespawnEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataContainer;

/**
 * An item entity lying in the world. It ages one tick per tick while its chunk is loaded and
 * despawns at 6000 ticks unless ItemDespawnEvent is cancelled, which starts its age again.
 */
public class Item extends Entity {
    public static final int DESPAWN_TICKS = 6000;
    private final int number;
    private final PersistentDataContainer data = new PersistentDataContainer();
    private ItemStack stack;
    private int ticksLived;
    private boolean dead;

    public Item(int number, Location location, ItemStack stack) {
        super(UUID.randomUUID(), location);
        this.number = number;
        this.stack = stack.clone();
    }

    /** The short number by which the console names this item. */
    public int getNumber() { return number; }
    public ItemStack getItemStack() { return stack.clone(); }
    public void setItemStack(ItemStack stack) { this.stack = stack.clone(); }
    public int getTicksLived() { return ticksLived; }
    public void setTicksLived(int ticksLived) { this.ticksLived = ticksLived; }
    public PersistentDataContainer getPersistentDataContainer() { return data; }
    public boolean isDead() { return dead; }
    public void remove() { dead = true; }

    /** In the world and in a loaded chunk. */
    public boolean isValid() {
        Location location = getLocation();
        return !dead && getWorld().isChunkLoaded(location.getBlockX() >> 4, location.getBlockZ() >> 4);
    }

    public void tick() {
        if (!isValid() || ++ticksLived < DESPAWN_TICKS) return;
        ItemDespawnEvent event = new ItemDespawnEvent(this);
        Bukkit.getServer().getPluginManager().callEvent(event);
        if (event.isCancelled()) ticksLived = 0;
        else remove();
    }
}
