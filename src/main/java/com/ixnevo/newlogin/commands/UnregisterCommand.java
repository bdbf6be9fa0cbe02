/*
 * Deletes a logged-in player's account after the password is given once more: from memory, from
 * players.yml and with the auto-login sessions of the player's address. The player is then
 * logged out.
 */
package com.ixnevo.newlogin.commands;

import com.ixnevo.newlogin.NewLogin;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public class UnregisterCommand implements CommandExecutor, TabCompleter {

    private final NewLogin plugin;

    public UnregisterCommand(NewLogin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage(plugin.getConfigManager().getMessage("player-only"));
            return true;
        }

        UUID uuid = player.getUniqueId();
        // Being logged in is not enough: the password is asked for again before anything is
        // deleted.
        if (!plugin.getLoginManager().isLoggedIn(uuid)) {
            player.sendMessage(plugin.getConfigManager().getMessage("must-login"));
            return true;
        }

        if (args.length != 1) {
            player.sendMessage(plugin.getConfigManager().color("&cUsage: &f/unregister <password>"));
            return true;
        }

        // A wrong password leaves the account, the stored data and the sessions untouched.
        if (!plugin.getLoginManager().checkPassword(uuid, args[0])) {
            player.sendMessage(plugin.getConfigManager().getMessage("wrong-password"));
            return true;
        }

        // Memory first, then the stored data, then the address's sessions, and logout last.
        // AccountIT finds the account gone from players.yml before the server stops while other
        // accounts stay, and a later /login answers not-registered.
        plugin.getPlayerManager().unregisterPlayer(uuid);
        plugin.getDataManager().removePlayerData(uuid);
        plugin.getLoginManager().removeSession(plugin.getLoginManager().getAddress(player));
        // Afterwards the player is neither registered nor logged in.
        plugin.getLoginManager().processLogout(player);

        player.sendMessage(plugin.getConfigManager().getMessage("unregister-success"));
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Don't suggest passwords
        return Collections.emptyList();
    }
}
