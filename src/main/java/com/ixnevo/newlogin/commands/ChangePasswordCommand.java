/*
 * Handles a logged-in player's request to change their own password. It checks the sender and
 * login state, verifies the old password, compares the optional confirmation, and validates the
 * new password. It then stores the new hash in memory and starts an asynchronous save of the
 * player data; tab completion offers nothing.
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

public class ChangePasswordCommand implements CommandExecutor, TabCompleter {

    private final NewLogin plugin;

    public ChangePasswordCommand(NewLogin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Console and other non-player senders are refused because the account is looked up by the
        // player's UUID.
        if (!(sender instanceof Player player)) {
            sender.sendMessage(plugin.getConfigManager().getMessage("player-only"));
            return true;
        }

        if (!plugin.getLoginManager().isLoggedIn(player.getUniqueId())) {
            player.sendMessage(plugin.getConfigManager().getMessage("must-login"));
            return true;
        }

        // Accepts two or three arguments; when a third is given, it must equal the second.
        if (args.length < 2 || args.length > 3) {
            player.sendMessage(plugin.getConfigManager().color("&cUsage: &f/changepassword <old_password> <new_password> [confirm_password]"));
            return true;
        }

        // The old password is checked before the new one is examined, so a wrong old password is
        // reported even when the new password would also fail.
        String oldPassword = args[0];

        // Check old password
        if (!plugin.getLoginManager().checkPassword(player.getUniqueId(), oldPassword)) {
            player.sendMessage(plugin.getConfigManager().getMessage("wrong-password"));
            return true;
        }

        String newPassword = args[1];

        // Check confirmation if provided
        if (args.length == 3) {
            String confirmPassword = args[2];
            if (!newPassword.equals(confirmPassword)) {
                player.sendMessage(plugin.getConfigManager().getMessage("passwords-not-match"));
                return true;
            }
        }

        // Validate new password
        String validation = plugin.getLoginManager().getPasswordValidationError(newPassword);
        // A non-null result is already the message to show, so it is sent unchanged.
        if (validation != null) {
            player.sendMessage(validation);
            return true;
        }

        // Hashes with the configured iteration count; setHashedPassword throws if the UUID has no
        // registered entry.
        plugin.getPlayerManager().setHashedPassword(player.getUniqueId(),
                PasswordHasher.hash(newPassword, plugin.getConfigManager().getPasswordIterations()));
        // The save starts only after the new hash is in memory.
        plugin.getDataManager().savePlayerDataAsync(plugin.getPlayerManager());

        player.sendMessage(plugin.getConfigManager().getMessage("password-changed"));
        if (plugin.getConfigManager().logPasswordChanges()) {
            // Only the player's name is logged, never either password.
            plugin.getLogger().info(player.getName() + " changed their own password.");
        }

        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Don't suggest passwords
        return Collections.emptyList();
    }
}
