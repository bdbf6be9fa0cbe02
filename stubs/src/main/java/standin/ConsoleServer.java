// Stand-in for the Minecraft server: a console program started in a folder with plugins/*.jar. It
// loads and enables each plug-in by its plugin.yml, then one main thread reads console lines and
// runs the scheduled tasks, a tick every 50 ms. "stop" or the end of input runs the tasks already
// due, disables the plug-ins and waits for their async tasks.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.FoodLevelChangeEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public final class ConsoleServer {
    private static final long TICK_MILLIS = 50;
    private static final Pattern PLAYER_LINE = Pattern.compile("^(\\w+): (.*)$");

    private ConsoleServer() {
    }

    public static void main(String[] args) throws Exception {
        run(new File("."), new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)),
                new PrintStream(System.out, true, StandardCharsets.UTF_8));
    }

    public static void run(File folder, BufferedReader in, PrintStream out) throws Exception {
        Server server = new Server(out);
        Bukkit.setServer(server);
        List<JavaPlugin> plugins = loadPlugins(server, new File(folder, "plugins"));
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try {
                for (String line = in.readLine(); line != null; line = in.readLine()) {
                    lines.add(line);
                }
            } catch (IOException e) {
                server.print("Console closed: " + e.getMessage());
            }
            lines.add("stop");
        }, "Console");
        reader.setDaemon(true);
        reader.start();

        long nextTick = System.currentTimeMillis() + TICK_MILLIS;
        while (true) {
            String line = lines.poll(Math.max(0, nextTick - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
            if (line != null && line.trim().equals("stop")) {
                break;
            }
            if (line != null) {
                try {
                    handle(server, line);
                } catch (Exception e) {
                    server.print("Error in line '" + line + "': " + e);
                    e.printStackTrace();
                }
            }
            if (System.currentTimeMillis() >= nextTick) {
                server.getScheduler().runDueTasks();
                server.getScheduler().tick();
                nextTick += TICK_MILLIS;
            }
        }
        server.getScheduler().runDueTasks();
        // Plug-ins are disabled in load order, where Bukkit disables them in reverse.
        for (JavaPlugin plugin : plugins) {
            server.print("Disabling " + plugin.getName());
            plugin.onDisable();
        }
        server.getScheduler().awaitAsyncTasks();
    }

    private static List<JavaPlugin> loadPlugins(Server server, File pluginFolder) {
        List<JavaPlugin> plugins = new ArrayList<>();
        // Plug-ins load in the order listFiles returns, which is unspecified, and depend and
        // softdepend in plugin.yml are not read, unlike Bukkit, which orders loading by them.
        File[] jars = pluginFolder.listFiles((dir, name) -> name.endsWith(".jar"));
        for (File jar : jars == null ? new File[0] : jars) {
            try {
                URLClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()},
                        ConsoleServer.class.getClassLoader());
                Map<String, Object> description;
                try (InputStream yml = loader.findResource("plugin.yml").openStream()) {
                    description = new Yaml().load(yml);
                }
                String name = String.valueOf(description.get("name"));
                Map<String, String> usages = new HashMap<>();
                if (description.get("commands") instanceof Map<?, ?> commands) {
                    commands.forEach((command, properties) -> usages.put(String.valueOf(command),
                            properties instanceof Map<?, ?> map && map.get("usage") != null
                                    ? String.valueOf(map.get("usage")) : "/" + command));
                }
                JavaPlugin plugin = (JavaPlugin) loader.loadClass(String.valueOf(description.get("main")))
                        .getDeclaredConstructor().newInstance();
                plugin.init(server, name, new File(pluginFolder, name), usages);
                server.print("Enabling " + name + " " + description.get("version"));
                // Each plug-in is enabled as soon as it is loaded, so an earlier plug-in's
                // onEnable runs before later jars are even read, whereas Bukkit loads every
                // plug-in before enabling any.
                plugin.onEnable();
                plugins.add(plugin);
            } catch (Exception | LinkageError e) {
                server.print("Could not load " + jar.getName() + ": " + e);
                e.printStackTrace();
            }
        }
        return plugins;
    }

    private static void handle(Server server, String line) throws IOException {
        Matcher playerLine = PLAYER_LINE.matcher(line);
        if (playerLine.matches()) {
            Player player = online(server, playerLine.group(1));
            String text = playerLine.group(2);
            if (player == null) {
                return;
            }
            if (text.startsWith("/")) {
                if (!server.getPluginManager().callEvent(new PlayerCommandPreprocessEvent(player, text)).isCancelled()) {
                    server.dispatch(player, text.substring(1));
                }
            } else if (!server.getPluginManager().callEvent(new AsyncPlayerChatEvent(player, text)).isCancelled()) {
                for (Player other : server.getOnlinePlayers()) {
                    other.sendMessage("<" + player.getName() + "> " + text);
                }
            }
            return;
        }

        String[] words = line.trim().split(" +");
        switch (words[0]) {
            case "" -> {
            }
            case "join" -> server.join(words[1], new InetSocketAddress(
                    InetAddress.getByName(words.length > 2 ? words[2] : "127.0.0.1"), 25565));
            case "op" -> server.op(words[1]);
            case "perm" -> server.grant(words[1], words[2]);
            case "quit", "tab", "damage", "hunger", "tp" -> {
                Player player = online(server, words[1]);
                if (player != null) {
                    playerAction(server, player, words, line);
                }
            }
            default -> server.dispatch(server.getConsoleSender(), line);
        }
    }

    private static void playerAction(Server server, Player player, String[] words, String line) {
        switch (words[0]) {
            case "quit" -> server.quit(player);
            case "tab" -> server.print(String.valueOf(server.tabComplete(player,
                    line.substring(line.indexOf('/') + 1))));
            case "damage" -> server.print(player.getName() + (server.getPluginManager()
                    .callEvent(new EntityDamageEvent(player)).isCancelled()
                    ? ": damage cancelled" : " takes " + words[2] + " damage"));
            case "hunger" -> server.print(player.getName() + (server.getPluginManager()
                    .callEvent(new FoodLevelChangeEvent(player)).isCancelled()
                    ? ": hunger cancelled" : "'s food level is now " + words[2]));
            default -> player.teleport(new Location(server.getWorld("world"), Double.parseDouble(words[2]),
                    Double.parseDouble(words[3]), Double.parseDouble(words[4])));
        }
    }

    private static Player online(Server server, String name) {
        Player player = server.getPlayerExact(name);
        if (player == null) {
            server.print(name + " is not online");
        }
        return player;
    }
}
