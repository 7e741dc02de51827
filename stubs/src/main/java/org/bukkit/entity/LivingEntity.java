/* Stand-in for the Bukkit API, written from the plugin's calls for the console server in stubs/; not Bukkit's source. */
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;

/** A living entity; the console uses a plain one as the mob that drops an item. */
public class LivingEntity extends Entity {
    public LivingEntity(UUID uniqueId, Location location) {
        super(uniqueId, location);
    }
}
