/*
 * Handles /resetpassword in two modes. With "own" as the first argument, a player sets a new
 * password by giving a pending recovery code. Otherwise, a holder of newlogin.resetpassword sets
 * another registered player's password directly. Both paths check the new password through the
 * login manager and store a hash made with the configured iteration count. Both then save player
 * data asynchronously: the admin path logs an online target out, and the own path marks the player
 * as not logged in.
 */
package com.ixnevo.newlogin.commands;

import com.ixnevo.newlogin.NewLogin;
import com.ixnevo.newlogin.PasswordHasher;
import com.ixnevo.newlogin.PlayerManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public class ResetPasswordCommand implements CommandExecutor, TabCompleter {

    private final NewLogin plugin;

    public ResetPasswordCommand(NewLogin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // The "own" check comes before the permission check, so players without
        // newlogin.resetpassword can still recover their own account.
        if (args.length > 0 && args[0].equalsIgnoreCase("own")) {
            return handleOwnRecovery(sender, args);
        }

        if (!sender.hasPermission("newlogin.resetpassword")) {
            sender.sendMessage(plugin.getConfigManager().getMessage("no-permission"));
            return true;
        }

        // Exactly a name and a password are accepted, so a password containing spaces cannot be
        // given here.
        if (args.length != 2) {
            sender.sendMessage(plugin.getConfigManager().color("&cUsage: &f/resetpassword <player> <new_password>"));
            return true;
        }

        OfflinePlayer target = findOfflinePlayer(args[0]);
        UUID uuid = target.getUniqueId();

        if (!plugin.getPlayerManager().isRegistered(uuid)) {
            sender.sendMessage(plugin.getConfigManager().formatMessage("player-not-found", "player", args[0]));
            return true;
        }

        // A non-null result is the message to show. The password is stored only when validation
        // returns null.
        String validationError = plugin.getLoginManager().getPasswordValidationError(args[1]);
        if (validationError != null) {
            sender.sendMessage(validationError);
            return true;
        }

        // The hash replaces the stored one in memory first, and the asynchronous save then writes
        // the player manager's state.
        plugin.getPlayerManager().setHashedPassword(uuid,
                PasswordHasher.hash(args[1], plugin.getConfigManager().getPasswordIterations()));
        plugin.getDataManager().savePlayerDataAsync(plugin.getPlayerManager());

        Player online = target.getPlayer();
        // An online target is logged out so the next login must use the new password. An offline
        // target is left as is.
        if (online != null) {
            plugin.getLoginManager().processLogout(online);
        }

        sender.sendMessage(plugin.getConfigManager().formatMessage("password-reset", "player",
                target.getName() == null ? args[0] : target.getName()));

        // Logs only the sender and the target UUID, never the password.
        if (plugin.getConfigManager().logPasswordChanges()) {
            plugin.getLogger().info(sender.getName() + " reset the password of " + uuid);
        }
        return true;
    }

    private boolean handleOwnRecovery(CommandSender sender, String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage(plugin.getConfigManager().getMessage("player-only"));
            return true;
        }

        // Expects "own", the code, the new password and its confirmation.
        if (args.length != 4) {
            player.sendMessage(plugin.getConfigManager()
                    .color("&cUsage: &f/resetpassword own <code> <new_password> <confirm_password>"));
            return true;
        }

        UUID uuid = player.getUniqueId();
        if (!plugin.getPlayerManager().isRegistered(uuid)) {
            player.sendMessage(plugin.getConfigManager().getMessage("not-registered"));
            return true;
        }

        PlayerManager.PendingRecoveryData recovery = plugin.getPlayerManager().getPendingRecovery(uuid);
        if (recovery == null) {
            player.sendMessage(plugin.getConfigManager().getMessage("invalid-code"));
            return true;
        }

        // Checks that need no recovery data run before the code is compared, so a mistyped
        // confirmation or a rejected password never reaches recovery.matches.
        if (!args[2].equals(args[3])) {
            player.sendMessage(plugin.getConfigManager().getMessage("passwords-not-match"));
            return true;
        }

        String validationError = plugin.getLoginManager().getPasswordValidationError(args[2]);
        if (validationError != null) {
            player.sendMessage(validationError);
            return true;
        }

        // The typed code is trimmed before comparison. Once attemptsExceeded reports true, the
        // pending code is removed and later tries fail with invalid-code until a new code exists.
        if (!recovery.matches(args[1].trim())) {
            if (recovery.attemptsExceeded()) {
                plugin.getPlayerManager().removeRecoveryCode(uuid);
                player.sendMessage(plugin.getConfigManager().getMessage("code-attempts-exceeded"));
            } else {
                player.sendMessage(plugin.getConfigManager().getMessage("invalid-code"));
            }
            return true;
        }

        plugin.getPlayerManager().setHashedPassword(uuid,
                PasswordHasher.hash(args[2], plugin.getConfigManager().getPasswordIterations()));
        // Removing the code after success stops it from being used again. The player is marked
        // logged out, so the next login must use the new password.
        plugin.getPlayerManager().removeRecoveryCode(uuid);
        plugin.getLoginManager().setLoggedIn(uuid, false);
        plugin.getDataManager().savePlayerDataAsync(plugin.getPlayerManager());
        player.sendMessage(plugin.getConfigManager().getMessage("password-recovered"));
        return true;
    }

    private OfflinePlayer findOfflinePlayer(String name) {
        Player online = Bukkit.getPlayerExact(name);
        return online != null ? online : Bukkit.getOfflinePlayer(name);
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // "own" is offered only to players, and online names only to permission holders. Later
        // arguments get no suggestions.
        if (args.length == 1) {
            List<String> values = new ArrayList<>();
            if (sender instanceof Player) {
                values.add("own");
            }
            if (sender.hasPermission("newlogin.resetpassword")) {
                for (Player player : Bukkit.getOnlinePlayers()) {
                    values.add(player.getName());
                }
            }
            return values;
        }
        return Collections.emptyList();
    }
}
