/* Stand-in for the Bukkit API, written from the plugin's calls for the console server in stubs/; not Bukkit's source. */
package org.bukkit;

public final class Location implements Cloneable {
    private final World world;
    private final double x;
    private final double y;
    private final double z;

    public Location(World world, double x, double y, double z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public World getWorld() { return world; }
    public int getBlockX() { return (int) Math.floor(x); }
    public int getBlockZ() { return (int) Math.floor(z); }

    @Override
    public Location clone() {
        return new Location(world, x, y, z);
    }
}
