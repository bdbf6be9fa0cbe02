// Stand-in for the Bukkit API: an online player of the stand-in server. What happens to the
// player is printed: messages as "[name] text", teleports, effects, hiding and kicks.
package org.bukkit.entity;

import java.net.InetSocketAddress;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.Plugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public class Player implements Entity, OfflinePlayer, CommandSender {
    private final Server server;
    private final String name;
    private final UUID uuid;
    private final InetSocketAddress address;
    private final Set<PotionEffectType> effects = EnumSet.noneOf(PotionEffectType.class);
    private final Set<UUID> hidden = new HashSet<>();
    private volatile Location location;
    private volatile boolean online = true;

    public Player(Server server, String name, UUID uuid, InetSocketAddress address, Location location) {
        this.server = server;
        this.name = name;
        this.uuid = uuid;
        this.address = address;
        this.location = location;
    }

    @Override
    public UUID getUniqueId() {
        return uuid;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Player getPlayer() {
        return online ? this : null;
    }

    @Override
    public void sendMessage(String message) {
        server.print("[" + name + "] " + ChatColor.stripColor(message));
    }

    @Override
    public boolean hasPermission(String permission) {
        return server.hasPermission(name, permission);
    }

    public boolean isOnline() {
        return online;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    public InetSocketAddress getAddress() {
        return address;
    }

    public void kickPlayer(String reason) {
        server.print(name + " was kicked: " + ChatColor.stripColor(reason));
        server.quit(this);
    }

    public Location getLocation() {
        return location;
    }

    public void teleport(Location location) {
        if (!online) {
            return;
        }
        this.location = location;
        server.print(name + " teleported to " + location);
    }

    /**
     * Only the type is kept, so effects never wear off here and a second effect of a type already
     * held changes nothing, unlike Bukkit, where effects expire after their duration.
     */
    public synchronized void addPotionEffect(PotionEffect effect) {
        if (effects.add(effect.getType())) {
            server.print(name + " gets effect " + effect.getType());
        }
    }

    public synchronized void removePotionEffect(PotionEffectType type) {
        if (effects.remove(type)) {
            server.print(name + " loses effect " + type);
        }
    }

    /**
     * The plugin argument is ignored, so one plug-in's showPlayer undoes another's hide, unlike
     * Bukkit, which keeps a player hidden until every plug-in that hid them shows them again.
     */
    public synchronized void hidePlayer(Plugin plugin, Player other) {
        if (hidden.add(other.getUniqueId())) {
            server.print(other.getName() + " is hidden from " + name);
        }
    }

    public synchronized void showPlayer(Plugin plugin, Player other) {
        if (hidden.remove(other.getUniqueId())) {
            server.print(other.getName() + " is shown to " + name);
        }
    }
}
