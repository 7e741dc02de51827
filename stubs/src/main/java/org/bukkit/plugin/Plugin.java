/* Stand-in for the Bukkit API, written from the plugin's calls for the console server in stubs/; not Bukkit's source. */
package org.bukkit.plugin;

public interface Plugin {
    String getName();

    boolean isEnabled();
}
