/* Stand-in for the Bukkit API, written from the plugin's calls for the console server in stubs/; not Bukkit's source. */
package org.bukkit.command;

import java.util.Collections;
import java.util.List;

public abstract class Command {
    private final String name;
    private String permission;
    private String description = "";

    protected Command(String name) {
        this.name = name;
    }

    public String getName() { return name; }

    public abstract boolean execute(CommandSender sender, String commandLabel, String[] args);

    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        return Collections.emptyList();
    }

    public void setPermission(String permission) { this.permission = permission; }
    public void setDescription(String description) { this.description = description; }

    /** True when no permission is set or the target has it; sends nothing. */
    public boolean testPermissionSilent(CommandSender target) {
        return permission == null || permission.isEmpty() || target.hasPermission(permission);
    }
}
