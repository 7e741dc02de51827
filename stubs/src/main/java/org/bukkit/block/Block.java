/* Stand-in for the Bukkit API, written from the plugin's calls for the console server in stubs/; not Bukkit's source. */
package org.bukkit.block;

import org.bukkit.Material;

public final class Block {
    private final Material type;

    public Block(Material type) {
        this.type = type;
    }

    public Material getType() { return type; }
}
