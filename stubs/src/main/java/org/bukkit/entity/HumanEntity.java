/* Stand-in for the Bukkit API, written from the plugin's calls for the console server in stubs/; not Bukkit's source. */
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;

public class HumanEntity extends LivingEntity {
    public HumanEntity(UUID uniqueId, Location location) {
        super(uniqueId, location);
    }
}
