/* Stand-in for the Bukkit API, written from the plugin's calls for the console server in stubs/; not Bukkit's source. */
package org.bukkit;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;

/** A 16 by 16 column of the world; it stays loaded unless the console unloads it. */
public final class Chunk {
    private final World world;
    private final int x;
    private final int z;
    private boolean loaded = true;

    Chunk(World world, int x, int z) {
        this.world = world;
        this.x = x;
        this.z = z;
    }

    public boolean isLoaded() { return loaded; }
    void setLoaded(boolean loaded) { this.loaded = loaded; }

    public Entity[] getEntities() {
        List<Entity> entities = new ArrayList<>();
        for (Item item : world.getItems()) {
            Location location = item.getLocation();
            if (location.getBlockX() >> 4 == x && location.getBlockZ() >> 4 == z) entities.add(item);
        }
        return entities.toArray(new Entity[0]);
    }
}
