/*
 * Handles the /newlogin admin command. onCommand sends the first argument, matched without regard
 * to case, to one handler per subcommand, and each handler first passes a permission check in
 * require; an empty, "help" or unknown subcommand shows the help list instead. The handlers read
 * and change state held by the plugin's config, player, login, email and data managers, and they
 * answer the sender with colored text or configured messages. The info handler shows a player's
 * last IP and email in full only to holders of extra permissions and masks them for everyone else.
 * It can also log each full lookup.
 */
package com.ixnevo.newlogin.commands;

import com.ixnevo.newlogin.NewLogin;
import com.ixnevo.newlogin.PlayerManager;
import com.ixnevo.newlogin.config.ConfigValidator;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public class NewLoginAdminCommand implements CommandExecutor, TabCompleter {

    private final NewLogin plugin;

    public NewLoginAdminCommand(NewLogin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (args.length == 0 || args[0].equalsIgnoreCase("help")) {
            showHelp(sender);
            return true;
        }

        // The && short-circuits, so a denied permission skips the handler and returns false to
        // Bukkit. Every handler that does run returns true, so Bukkit sees false only after a
        // permission denial.
        return switch (args[0].toLowerCase(Locale.ROOT)) {
            case "reload" -> require(sender, "newlogin.admin.reload") && reload(sender);
            case "backup" -> require(sender, "newlogin.admin.backup") && backup(sender);
            case "info" -> require(sender, "newlogin.admin.info") && info(sender, args);
            case "list" -> require(sender, "newlogin.admin.list") && list(sender);
            case "stats" -> require(sender, "newlogin.admin.stats") && stats(sender);
            case "forcelogin" -> require(sender, "newlogin.admin.forcelogin") && forceLogin(sender, args);
            case "forcelogout" -> require(sender, "newlogin.admin.forcelogout") && forceLogout(sender, args);
            case "setspawn" -> require(sender, "newlogin.admin.setspawn") && setSpawn(sender);
            default -> {
                showHelp(sender);
                yield true;
            }
        };
    }

    /**
     * Sends the configured no-permission message itself, so callers only need the boolean.
     */
    private boolean require(CommandSender sender, String permission) {
        if (sender.hasPermission(permission)) {
            return true;
        }
        sender.sendMessage(plugin.getConfigManager().getMessage("no-permission"));
        return false;
    }

    /**
     * The config file is reloaded first, then validated, then the email manager is reloaded. The
     * confirmation is sent only after all three calls have returned.
     */
    private boolean reload(CommandSender sender) {
        plugin.getConfigManager().reloadConfig();
        ConfigValidator.validateAndRepair(plugin);
        plugin.getEmailManager().reload();
        sender.sendMessage(plugin.getConfigManager().getMessage("config-reloaded"));
        return true;
    }

    private boolean backup(CommandSender sender) {
        // A null result sends nothing, but the handler still returns true, so Bukkit treats the
        // command as handled.
        File backup = plugin.getDataManager().backupDataFile();
        if (backup != null) {
            sender.sendMessage(plugin.getConfigManager().formatMessage("backup-created", "file", backup.getName()));
        }
        return true;
    }

    private boolean info(CommandSender sender, String[] args) {
        if (args.length != 2) {
            sender.sendMessage(plugin.getConfigManager().color("&cUsage: &f/newlogin info <player>"));
            return true;
        }

        // Looks up by name, preferring an exact online match. The registration flag, stored data
        // and email are then all read by that UUID.
        OfflinePlayer target = findOfflinePlayer(args[1]);
        UUID uuid = target.getUniqueId();
        boolean registered = plugin.getPlayerManager().isRegistered(uuid);
        PlayerManager.PlayerData data = plugin.getPlayerManager().getPlayerData(uuid);

        // Falls back to the typed argument when Bukkit knows no name for the looked-up player.
        sender.sendMessage(plugin.getConfigManager().color("&eNewLogin info: &f" +
                (target.getName() == null ? args[1] : target.getName())));
        sender.sendMessage(plugin.getConfigManager().color("&7UUID: &f" + uuid));
        sender.sendMessage(plugin.getConfigManager().color("&7Registered: &f" + registered));
        sender.sendMessage(plugin.getConfigManager().color("&7Logged in: &f" +
                plugin.getLoginManager().isLoggedIn(uuid)));

        // With no stored data, the dates, login count and IP lines are all skipped, but the email
        // is still checked below.
        if (data != null) {
            sender.sendMessage(plugin.getConfigManager().color("&7Registered on: &f" +
                    formatDate(data.getRegistrationDate())));
            sender.sendMessage(plugin.getConfigManager().color("&7Last login: &f" + formatDate(data.getLastLogin())));
            sender.sendMessage(plugin.getConfigManager().color("&7Logins: &f" + data.getLoginCount()));

            String ip = data.getLastIP();
            // The full IP needs the separate newlogin.admin.info.ip permission, and each such
            // lookup goes through logSensitiveLookup. Anyone else gets the output of maskIp.
            if (ip != null && sender.hasPermission("newlogin.admin.info.ip")) {
                sender.sendMessage(plugin.getConfigManager().color("&7Last IP: &f" + ip));
                logSensitiveLookup(sender, "IP", uuid);
            } else if (ip != null) {
                sender.sendMessage(plugin.getConfigManager().color("&7Last IP: &f" + maskIp(ip)));
            }
        }

        String email = plugin.getPlayerManager().getPlayerEmail(uuid);
        // Email follows the same pattern as the IP, using the newlogin.admin.info.email permission
        // and the email manager's masking.
        if (email != null && sender.hasPermission("newlogin.admin.info.email")) {
            sender.sendMessage(plugin.getConfigManager().color("&7Email: &f" + email));
            logSensitiveLookup(sender, "email", uuid);
        } else if (email != null) {
            sender.sendMessage(plugin.getConfigManager().color("&7Email: &f" +
                    plugin.getEmailManager().maskEmail(email)));
        }
        return true;
    }

    private boolean list(CommandSender sender) {
        sender.sendMessage(plugin.getConfigManager().color("&eRegistered players: &f" +
                plugin.getPlayerManager().getRegisteredCount()));
        // The post-increment prints at most 20 names. With 25 entries, iterations 1 to 20 compare
        // 0 to 19 and print, and the 21st compares 20, prints "..." and stops. Exactly 20 entries
        // never print "...".
        int shown = 0;
        for (UUID uuid : plugin.getPlayerManager().getRegisteredPlayers().keySet()) {
            if (shown++ >= 20) {
                sender.sendMessage(plugin.getConfigManager().color("&7..."));
                break;
            }
            OfflinePlayer player = Bukkit.getOfflinePlayer(uuid);
            // Shows the UUID when Bukkit has no name cached for it.
            sender.sendMessage(plugin.getConfigManager().color("&7- &f" +
                    (player.getName() == null ? uuid : player.getName())));
        }
        return true;
    }

    private boolean stats(CommandSender sender) {
        // Counts only online players the login manager marks as logged in, shown against the total
        // online count.
        int logged = 0;
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (plugin.getLoginManager().isLoggedIn(player.getUniqueId())) {
                logged++;
            }
        }
        sender.sendMessage(plugin.getConfigManager().color("&eNewLogin stats"));
        // Prints the in-memory registration count next to the data file's count, so a mismatch
        // between the two is visible.
        sender.sendMessage(plugin.getConfigManager().color("&7Registered in memory: &f" +
                plugin.getPlayerManager().getRegisteredCount()));
        sender.sendMessage(plugin.getConfigManager().color("&7Registered in YAML: &f" +
                plugin.getDataManager().getTotalRegisteredPlayers()));
        sender.sendMessage(plugin.getConfigManager().color("&7Logged-in online: &f" +
                logged + "/" + Bukkit.getOnlinePlayers().size()));
        sender.sendMessage(plugin.getConfigManager().color("&7Email initialized: &f" +
                plugin.getEmailManager().isInitialized()));
        return true;
    }

    private boolean forceLogin(CommandSender sender, String[] args) {
        if (args.length != 2) {
            sender.sendMessage(plugin.getConfigManager().color("&cUsage: &f/newlogin forcelogin <player>"));
            return true;
        }
        Player target = Bukkit.getPlayerExact(args[1]);
        // The target must be online under that exact name and registered. Both failures give the
        // same player-not-found message.
        if (target == null || !plugin.getPlayerManager().isRegistered(target.getUniqueId())) {
            sender.sendMessage(plugin.getConfigManager().formatMessage("player-not-found", "player", args[1]));
            return true;
        }
        plugin.getLoginManager().processSuccessfulLogin(target);
        sender.sendMessage(plugin.getConfigManager().color("&aForced login for &f" + target.getName()));
        return true;
    }

    private boolean forceLogout(CommandSender sender, String[] args) {
        if (args.length != 2) {
            sender.sendMessage(plugin.getConfigManager().color("&cUsage: &f/newlogin forcelogout <player>"));
            return true;
        }
        Player target = Bukkit.getPlayerExact(args[1]);
        // Unlike forcelogin, this only needs the player online; registration is not checked.
        if (target == null) {
            sender.sendMessage(plugin.getConfigManager().formatMessage("player-not-found", "player", args[1]));
            return true;
        }
        plugin.getLoginManager().processLogout(target);
        sender.sendMessage(plugin.getConfigManager().color("&aForced logout for &f" + target.getName()));
        return true;
    }

    private boolean setSpawn(CommandSender sender) {
        // The login spawn comes from the sender's own position, so console senders get the
        // player-only message.
        if (!(sender instanceof Player player)) {
            sender.sendMessage(plugin.getConfigManager().getMessage("player-only"));
            return true;
        }
        plugin.getConfigManager().setLoginSpawn(player.getLocation());
        sender.sendMessage(plugin.getConfigManager().color("&aLogin spawn set."));
        return true;
    }

    private void showHelp(CommandSender sender) {
        sender.sendMessage(plugin.getConfigManager().color("&e/newlogin reload &7- reloads the configuration"));
        sender.sendMessage(plugin.getConfigManager().color("&e/newlogin info <player> &7- shows information"));
        sender.sendMessage(plugin.getConfigManager().color("&e/newlogin list &7- lists registrations"));
        sender.sendMessage(plugin.getConfigManager().color("&e/newlogin stats &7- shows statistics"));
        sender.sendMessage(plugin.getConfigManager().color("&e/newlogin forcelogin <player> &7- forces a player to log in"));
        sender.sendMessage(plugin.getConfigManager().color("&e/newlogin forcelogout <player> &7- forces a player to log out"));
        sender.sendMessage(plugin.getConfigManager().color("&e/newlogin setspawn &7- sets the login spawn"));
        sender.sendMessage(plugin.getConfigManager().color("&e/newlogin backup &7- creates a backup of players.yml"));
    }

    /**
     * Returns the online player when the name matches exactly, otherwise Bukkit's by-name offline
     * lookup. Callers use the result without a null check.
     */
    private OfflinePlayer findOfflinePlayer(String name) {
        Player online = Bukkit.getPlayerExact(name);
        return online != null ? online : Bukkit.getOfflinePlayer(name);
    }

    /**
     * Takes epoch milliseconds and formats them in the JVM's default time zone. A new formatter is
     * built per call because SimpleDateFormat is not thread-safe.
     */
    private String formatDate(long timestamp) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(timestamp));
    }

    private String maskIp(String ip) {
        if (ip == null || ip.isBlank()) {
            return "";
        }
        String[] ipv4 = ip.split("\\.");
        if (ipv4.length == 4) {
            return ipv4[0] + "." + ipv4[1] + ".x.x";
        }
        int colon = ip.indexOf(':');
        return colon > 0 ? ip.substring(0, colon) + ":..." : "***";
    }

    private void logSensitiveLookup(CommandSender sender, String field, UUID target) {
        // When the config flag is on, logs only the sender, the field name and the target UUID,
        // never the revealed value.
        if (plugin.getConfigManager().logSensitiveAdminLookups()) {
            plugin.getLogger().info(sender.getName() + " looked up " + field + " for " + target);
        }
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // The first argument offers every subcommand whatever the sender's permissions, and the
        // list is not filtered by what has been typed.
        if (args.length == 1) {
            return List.of("reload", "info", "list", "stats", "forcelogin", "forcelogout", "setspawn", "backup", "help");
        }
        // Player names are offered only as the second argument of the subcommands that take a
        // player, and only for online players.
        if (args.length == 2 && List.of("info", "forcelogin", "forcelogout")
                .contains(args[0].toLowerCase(Locale.ROOT))) {
            List<String> names = new ArrayList<>();
            for (Player player : Bukkit.getOnlinePlayers()) {
                names.add(player.getName());
            }
            return names;
        }
        return List.of();
    }
}
