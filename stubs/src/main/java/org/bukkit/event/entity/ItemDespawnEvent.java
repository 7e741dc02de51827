/* Stand-in for the Bukkit API, written from the plugin's calls for the console server in stubs/; not Bukkit's source. */
package org.bukkit.event.entity;

import org.bukkit.entity.Item;
import org.bukkit.event.Event;

public class ItemDespawnEvent extends Event {
    private final Item entity;

    public ItemDespawnEvent(Item entity) {
        this.entity = entity;
    }

    public Item getEntity() { return entity; }
}
