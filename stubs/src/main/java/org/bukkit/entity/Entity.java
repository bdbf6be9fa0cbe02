// Stand-in for the Bukkit API: something in the world that events happen to.
package org.bukkit.entity;

public interface Entity {
}
