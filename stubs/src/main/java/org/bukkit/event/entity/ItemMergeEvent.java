/* Stand-in for the Bukkit API, written from the plugin's calls for the console server in stubs/; not Bukkit's source. */
package org.bukkit.event.entity;

import org.bukkit.entity.Item;
import org.bukkit.event.Event;

public class ItemMergeEvent extends Event {
    private final Item entity;
    private final Item target;

    public ItemMergeEvent(Item entity, Item target) {
        this.entity = entity;
        this.target = target;
    }

    public Item getEntity() { return entity; }
    public Item getTarget() { return target; }
}
