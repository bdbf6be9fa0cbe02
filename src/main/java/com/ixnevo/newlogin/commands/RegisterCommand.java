/*
 * Creates the account of a player who has none: the password must be typed twice and pass the
 * password rules. The new player is logged in at once, which also saves the account.
 */
package com.ixnevo.newlogin.commands;

import com.ixnevo.newlogin.NewLogin;
import com.ixnevo.newlogin.PasswordHasher;

import java.util.Collections;
import java.util.List;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public class RegisterCommand implements CommandExecutor, TabCompleter {

    private final NewLogin plugin;

    public RegisterCommand(NewLogin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage(plugin.getConfigManager().getMessage("player-only"));
            return true;
        }

        if (plugin.getPlayerManager().isRegistered(player.getUniqueId())) {
            player.sendMessage(plugin.getConfigManager().getMessage("already-registered"));
            return true;
        }

        if (args.length != 2) {
            player.sendMessage(plugin.getConfigManager().color("&cUsage: &f/register <password> <confirm_password>"));
            return true;
        }

        if (!args[0].equals(args[1])) {
            player.sendMessage(plugin.getConfigManager().getMessage("passwords-not-match"));
            return true;
        }

        String validation = plugin.getLoginManager().getPasswordValidationError(args[0]);
        if (validation != null) {
            player.sendMessage(validation);
            return true;
        }

        plugin.getPlayerManager().registerPlayer(player.getUniqueId(),
                PasswordHasher.hash(args[0], plugin.getConfigManager().getPasswordIterations()));
        // The successful login saves the player data, the new account with it.
        plugin.getLoginManager().processSuccessfulLogin(player);

        player.sendMessage(plugin.getConfigManager().getMessage("register-success"));
        if (plugin.getConfigManager().logRegistrations()) {
            plugin.getLogger().info(player.getName() + " registered.");
        }
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Don't suggest passwords
        return Collections.emptyList();
    }
}
