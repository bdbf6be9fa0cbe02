// Stand-in for the Bukkit server: the online players, the one world, the scheduler, the plug-ins'
// listeners and commands. The console program that drives it is standin.ConsoleServer.
package org.bukkit;

import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public class Server {
    private final PrintStream out;
    private final World world = new World("world");
    private final BukkitScheduler scheduler = new BukkitScheduler(this);
    private final PluginManager pluginManager = new PluginManager(this);
    private final Map<String, Player> players = new LinkedHashMap<>();
    private final Map<UUID, String> names = new ConcurrentHashMap<>();
    private final Set<String> ops = new HashSet<>();
    private final Map<String, Set<String>> permissions = new HashMap<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final CommandSender console = new CommandSender() {
        @Override
        public void sendMessage(String message) {
            print(message);
        }

        @Override
        public boolean hasPermission(String permission) {
            return true;
        }

        @Override
        public String getName() {
            return "CONSOLE";
        }
    };

    public Server(PrintStream out) {
        this.out = out;
    }

    public void print(String line) {
        out.println(line);
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public CommandSender getConsoleSender() {
        return console;
    }

    public static UUID offlineUuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    public synchronized Player getPlayer(UUID uuid) {
        return players.values().stream().filter(p -> p.getUniqueId().equals(uuid)).findFirst().orElse(null);
    }

    public synchronized Player getPlayerExact(String name) {
        return players.get(name.toLowerCase(Locale.ROOT));
    }

    public synchronized Collection<Player> getOnlinePlayers() {
        return List.copyOf(players.values());
    }

    public World getWorld(String name) {
        // Only a world named exactly world is known here, whereas Bukkit looks up any loaded world
        // by name.
        return world.getName().equals(name) ? world : null;
    }

    public OfflinePlayer getOfflinePlayer(UUID uuid) {
        Player online = getPlayer(uuid);
        return online != null ? online : new KnownPlayer(uuid, names.get(uuid));
    }

    public OfflinePlayer getOfflinePlayer(String name) {
        Player online = getPlayerExact(name);
        return online != null ? online : new KnownPlayer(offlineUuid(name), name);
    }

    // A player who is not online; the name is null when it never joined since the start
    private record KnownPlayer(UUID getUniqueId, String getName) implements OfflinePlayer {
        @Override
        public Player getPlayer() {
            return Bukkit.getPlayer(getUniqueId);
        }
    }

    public synchronized boolean hasPermission(String name, String permission) {
        String key = name.toLowerCase(Locale.ROOT);
        return ops.contains(key) || permissions.getOrDefault(key, Set.of()).contains(permission);
    }

    public synchronized void op(String name) {
        ops.add(name.toLowerCase(Locale.ROOT));
    }

    public synchronized void grant(String name, String permission) {
        permissions.computeIfAbsent(name.toLowerCase(Locale.ROOT), k -> new HashSet<>()).add(permission);
    }

    public void join(String name, InetSocketAddress address) {
        // A second join under an online name is refused here, whereas Bukkit servers kick the
        // player who is already online.
        if (getPlayerExact(name) != null) {
            print(name + " is already online");
            return;
        }
        Player player = new Player(this, name, offlineUuid(name), address, new Location(world, 0, 64, 0));
        names.put(player.getUniqueId(), name);
        synchronized (this) {
            players.put(name.toLowerCase(Locale.ROOT), player);
        }
        print(name + " joined the game");
        pluginManager.callEvent(new PlayerJoinEvent(player));
    }

    public void quit(Player player) {
        pluginManager.callEvent(new PlayerQuitEvent(player));
        synchronized (this) {
            players.remove(player.getName().toLowerCase(Locale.ROOT));
        }
        player.setOnline(false);
        print(player.getName() + " left the game");
    }

    public void registerCommand(PluginCommand command) {
        commands.put(command.getName(), command);
    }

    // Runs "label args..." as the sender; a handler that returns false sends the usage line
    public void dispatch(CommandSender sender, String commandLine) {
        String[] parts = commandLine.trim().split(" +");
        String label = parts[0].toLowerCase(Locale.ROOT);
        PluginCommand command = commands.get(label);
        if (command == null || command.getExecutor() == null) {
            sender.sendMessage("Unknown command: " + label);
            return;
        }
        String[] args = Arrays.copyOfRange(parts, 1, parts.length);
        if (!command.getExecutor().onCommand(sender, command, label, args)) {
            sender.sendMessage(command.getUsage().replace("<command>", label));
        }
    }

    // What the command's tab completer offers for "label args...", the last argument maybe empty
    public List<String> tabComplete(CommandSender sender, String commandLine) {
        String[] parts = commandLine.split(" ", -1);
        PluginCommand command = commands.get(parts[0].toLowerCase(Locale.ROOT));
        // With no completer this gives an empty list, where Bukkit falls back to the names of
        // online players.
        if (command == null || command.getTabCompleter() == null) {
            return new ArrayList<>();
        }
        return command.getTabCompleter().onTabComplete(sender, command, parts[0],
                Arrays.copyOfRange(parts, 1, parts.length));
    }
}
