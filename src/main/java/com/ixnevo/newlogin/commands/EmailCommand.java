/*
 * /email add and confirm attach a verified address to a logged-in player's account, remove drops
 * it, and recover mails a code for /resetpassword own to a registered player's verified address,
 * before login too. Codes are mailed by the EmailManager, which also keeps the cooldowns.
 */
package com.ixnevo.newlogin.commands;

import com.ixnevo.newlogin.EmailManager;
import com.ixnevo.newlogin.NewLogin;
import com.ixnevo.newlogin.PlayerManager;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Pattern;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * Keeps no state of its own: pending codes, addresses and cooldowns all live in the PlayerManager
 * and the EmailManager.
 */
public class EmailCommand implements CommandExecutor, TabCompleter {

    private static final Pattern EMAIL_PATTERN = Pattern.compile("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$");

    private final NewLogin plugin;

    public EmailCommand(NewLogin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage(plugin.getConfigManager().getMessage("player-only"));
            return true;
        }

        // Checked before the login check, so with mail off every player, logged in or not, gets
        // only email-disabled.
        if (!plugin.getEmailManager().isInitialized()) {
            player.sendMessage(plugin.getConfigManager().getMessage("email-disabled"));
            return true;
        }

        // No arguments gives an empty subcommand. A player who is not logged in then sees
        // must-login, and a logged-in player sees the usage line.
        String subcommand = args.length == 0 ? "" : args[0].toLowerCase(Locale.ROOT);
        // Only recover works before login, since it is how a player who forgot the password gets in.
        if (!subcommand.equals("recover") && !plugin.getLoginManager().isLoggedIn(player.getUniqueId())) {
            player.sendMessage(plugin.getConfigManager().getMessage("must-login"));
            return true;
        }

        switch (subcommand) {
            case "add" -> add(player, args);
            case "confirm" -> confirm(player, args);
            case "remove" -> remove(player);
            case "recover" -> recover(player, args);
            default -> player.sendMessage(plugin.getConfigManager().color(
                    "&cUsage: &f/email add <address>&c, &f/email confirm <code>&c, &f/email remove&c, &f/email recover <address>"));
        }
        return true;
    }

    private void add(Player player, String[] args) {
        if (args.length != 2) {
            player.sendMessage(plugin.getConfigManager().color("&cUsage: &f/email add <address>"));
            return;
        }
        // The normalized form is what the pattern, the in-use check, the pending record and the
        // mail all see.
        String email = PlayerManager.normalizeEmail(args[1]);
        if (!EMAIL_PATTERN.matcher(email).matches()) {
            player.sendMessage(plugin.getConfigManager().getMessage("invalid-email"));
            return;
        }
        if (plugin.getPlayerManager().isEmailInUse(email, player.getUniqueId())) {
            player.sendMessage(plugin.getConfigManager().getMessage("email-in-use"));
            return;
        }
        // The cooldown is checked last, so a bad or taken address is reported even while waiting,
        // and only an accepted request starts a new cooldown inside EmailManager.send.
        if (checkCooldown(player)) {
            plugin.getEmailManager().sendConfirmationCode(player, email);
            player.sendMessage(plugin.getConfigManager().getMessage("email-code-sent",
                    plugin.getEmailManager().maskEmail(email)));
        }
    }

    private void confirm(Player player, String[] args) {
        if (args.length != 2) {
            player.sendMessage(plugin.getConfigManager().color("&cUsage: &f/email confirm <code>"));
            return;
        }
        UUID uuid = player.getUniqueId();
        PlayerManager.PendingEmailData pending = plugin.getPlayerManager().getPendingEmailData(uuid);
        // Having no pending record gives the same invalid-code reply as a wrong code.
        if (pending == null) {
            player.sendMessage(plugin.getConfigManager().getMessage("invalid-code"));
            return;
        }
        // As with recovery, the pending email is dropped once its attempts are used up.
        if (!pending.matches(args[1].trim())) {
            if (pending.attemptsExceeded()) {
                plugin.getPlayerManager().removePendingEmail(uuid);
                player.sendMessage(plugin.getConfigManager().getMessage("code-attempts-exceeded"));
            } else {
                player.sendMessage(plugin.getConfigManager().getMessage("invalid-code"));
            }
            return;
        }
        // The address and its verified flag are set and the pending record is dropped, and only
        // then does the one save call write them out.
        plugin.getPlayerManager().setPlayerEmail(uuid, pending.getEmail());
        plugin.getPlayerManager().setEmailVerified(uuid, true);
        plugin.getPlayerManager().removePendingEmail(uuid);
        plugin.getDataManager().savePlayerDataAsync(plugin.getPlayerManager());
        player.sendMessage(plugin.getConfigManager().getMessage("email-confirmed"));
    }

    private void remove(Player player) {
        // Clearing the address asks for no password or code; only the login checked in onCommand
        // guards it.
        plugin.getPlayerManager().setPlayerEmail(player.getUniqueId(), null);
        plugin.getDataManager().savePlayerDataAsync(plugin.getPlayerManager());
        player.sendMessage(plugin.getConfigManager().getMessage("email-removed"));
    }

    private void recover(Player player, String[] args) {
        if (args.length != 2) {
            player.sendMessage(plugin.getConfigManager().color("&cUsage: &f/email recover <address>"));
            return;
        }
        UUID uuid = player.getUniqueId();
        // Registration is checked here because recover, unlike the other subcommands, skips the
        // login check.
        if (!plugin.getPlayerManager().isRegistered(uuid)) {
            player.sendMessage(plugin.getConfigManager().getMessage("not-registered"));
            return;
        }
        // The address must be this player's own verified one.
        String email = PlayerManager.normalizeEmail(args[1]);
        // getPlayerByEmail gives null for an unknown address, and uuid.equals(null) is false. An
        // unknown address, another player's address and an unverified one therefore all get the
        // same email-not-found reply.
        if (!uuid.equals(plugin.getPlayerManager().getPlayerByEmail(email))
                || !plugin.getPlayerManager().isEmailVerified(uuid)) {
            player.sendMessage(plugin.getConfigManager().getMessage("email-not-found"));
            return;
        }
        if (checkCooldown(player)) {
            plugin.getEmailManager().sendRecoveryCode(player, email);
            player.sendMessage(plugin.getConfigManager().getMessage("recovery-code-sent",
                    plugin.getEmailManager().maskEmail(email)));
        }
    }

    // Tells the player the seconds left while the player or the address must wait for the next mail
    private boolean checkCooldown(Player player) {
        // One call covers both cooldowns, and the later of the two deadlines decides.
        EmailManager emailManager = plugin.getEmailManager();
        int remaining = emailManager.getRemainingCooldown(player.getUniqueId(),
                plugin.getLoginManager().getAddress(player));
        if (remaining > 0) {
            player.sendMessage(plugin.getConfigManager().getMessage("email-cooldown", String.valueOf(remaining)));
            return false;
        }
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (args.length == 1) {
            // Only the first argument is completed; addresses and codes are never suggested.
            return List.of("add", "confirm", "remove", "recover");
        }
        return Collections.emptyList();
    }
}
