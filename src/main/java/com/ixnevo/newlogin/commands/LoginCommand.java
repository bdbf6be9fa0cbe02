/*
 * Logs a registered player in. While the player or the player's address is locked out the
 * password is not even checked; a wrong password counts toward both lockouts.
 */
package com.ixnevo.newlogin.commands;

import com.ixnevo.newlogin.LoginManager;
import com.ixnevo.newlogin.NewLogin;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public class LoginCommand implements CommandExecutor, TabCompleter {

    private final NewLogin plugin;

    public LoginCommand(NewLogin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage(plugin.getConfigManager().getMessage("player-only"));
            return true;
        }

        UUID uuid = player.getUniqueId();
        LoginManager loginManager = plugin.getLoginManager();
        if (!plugin.getPlayerManager().isRegistered(uuid)) {
            player.sendMessage(plugin.getConfigManager().getMessage("not-registered"));
            return true;
        }

        if (loginManager.isLoggedIn(uuid)) {
            player.sendMessage(plugin.getConfigManager().getMessage("already-logged-in"));
            return true;
        }

        String ip = loginManager.getAddress(player);
        // Lockouts are checked before the argument count and the password, and the player lockout
        // comes before the address one. A player locked both ways therefore sees the player
        // message, as the carol case in AccountIT shows.
        if (loginManager.isLockedOut(uuid)) {
            player.sendMessage(plugin.getConfigManager().getMessage("locked-out",
                    String.valueOf(loginManager.getRemainingLockoutTime(uuid))));
            return true;
        }
        if (loginManager.isIpLockedOut(ip)) {
            player.sendMessage(plugin.getConfigManager().getMessage("ip-locked-out",
                    String.valueOf(loginManager.getRemainingIpLockoutTime(ip))));
            return true;
        }

        if (args.length != 1) {
            player.sendMessage(plugin.getConfigManager().color("&cUsage: &f/login <password>"));
            return true;
        }

        if (!loginManager.checkPassword(uuid, args[0])) {
            // Both counters rise together, so, as the bob case in AccountIT shows, an address can
            // reach its limit before any one player does.
            loginManager.incrementLoginAttempts(uuid, ip);
            player.sendMessage(plugin.getConfigManager().getMessage("wrong-password"));
            if (plugin.getConfigManager().logFailedLogins()) {
                // Only the player's name is logged, never the typed password.
                plugin.getLogger().warning(player.getName() + " entered a wrong password.");
            }
            return true;
        }

        // AccountIT shows that a successful /login also rewrites a hash made with an outdated
        // iteration count.
        loginManager.processSuccessfulLogin(player);
        player.sendMessage(plugin.getConfigManager().getMessage("login-success"));
        if (plugin.getConfigManager().logSuccessfulLogins()) {
            plugin.getLogger().info(player.getName() + " logged in.");
        }
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Don't suggest passwords
        return Collections.emptyList();
    }
}
