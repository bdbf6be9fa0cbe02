/*
 * Logs the player out and ends the auto-login sessions of the player's address, so the next join
 * from there asks for the password again.
 */
package com.ixnevo.newlogin.commands;

import com.ixnevo.newlogin.NewLogin;

import java.util.Collections;
import java.util.List;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public class LogoutCommand implements CommandExecutor, TabCompleter {

    private final NewLogin plugin;

    public LogoutCommand(NewLogin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage(plugin.getConfigManager().getMessage("player-only"));
            return true;
        }

        // A player who is not logged in changes nothing and is told to log in, as a second /logout
        // in AccountIT shows.
        if (!plugin.getLoginManager().isLoggedIn(player.getUniqueId())) {
            player.sendMessage(plugin.getConfigManager().getMessage("must-login"));
            return true;
        }

        // Sessions are removed first, then the player is logged out; AccountIT checks that a
        // rejoin after this is not logged in automatically, even with session.auto-login on.
        plugin.getLoginManager().removeSession(plugin.getLoginManager().getAddress(player));
        plugin.getLoginManager().processLogout(player);
        player.sendMessage(plugin.getConfigManager().getMessage("logout-success"));
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        return Collections.emptyList();
    }
}
