/* Stand-in for the Bukkit API, written from the plugin's calls for the console server in stubs/; not Bukkit's source. */
package org.bukkit.event.entity;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.event.Event;

public class EntityCombustByBlockEvent extends Event {
    private final Block combuster;
    private final Entity entity;

    public EntityCombustByBlockEvent(Block combuster, Entity entity) {
        this.combuster = combuster;
        this.entity = entity;
    }

    public Block getCombuster() { return combuster; }
    public Entity getEntity() { return entity; }
}
