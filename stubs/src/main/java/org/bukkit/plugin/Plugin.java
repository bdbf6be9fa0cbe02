// Stand-in for the Bukkit API: a loaded plug-in, as the scheduler and the player methods take it.
package org.bukkit.plugin;

public interface Plugin {
}
