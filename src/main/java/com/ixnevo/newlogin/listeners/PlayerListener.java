/*
 * Hands joins and quits to the LoginManager and, while a player is not logged in, blocks the
 * commands that are not allowed before login, chat, damage and hunger, each behind its own switch.
 */
package com.ixnevo.newlogin.listeners;

import com.ixnevo.newlogin.NewLogin;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.FoodLevelChangeEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public class PlayerListener implements Listener {

    private final NewLogin plugin;

    public PlayerListener(NewLogin plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        // Joins and quits go straight to the LoginManager with no checks here.
        plugin.getLoginManager().processPlayerJoin(event.getPlayer());
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        plugin.getLoginManager().processPlayerQuit(event.getPlayer());
    }

    @EventHandler
    public void onCommand(PlayerCommandPreprocessEvent event) {
        // Blocked only when the switch is on, the player is not logged in, and the whole command
        // line, slash included, is not allowed before login. With the switch on, /login and
        // /register must themselves be allowed, or they are cancelled here.
        if (plugin.getConfigManager().preventCommandsBeforeLogin() && !isLoggedIn(event.getPlayer())
                && !plugin.getConfigManager().isCommandAllowedBeforeLogin(event.getMessage())) {
            event.setCancelled(true);
            event.getPlayer().sendMessage(plugin.getConfigManager().getMessage("must-login"));
        }
    }

    @EventHandler
    public void onChat(AsyncPlayerChatEvent event) {
        // Chat is cancelled outright, and AccountIT shows a plain "hello" answered with
        // must-login.
        if (plugin.getConfigManager().preventChatBeforeLogin() && !isLoggedIn(event.getPlayer())) {
            event.setCancelled(true);
            event.getPlayer().sendMessage(plugin.getConfigManager().getMessage("must-login"));
        }
    }

    @EventHandler
    public void onDamage(EntityDamageEvent event) {
        // instanceof comes first, and && short-circuits, so damage to other entities never reaches
        // the config or the LoginManager.
        if (event.getEntity() instanceof Player player && plugin.getConfigManager().enableDamageProtection()
                && !isLoggedIn(player)) {
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onHunger(FoodLevelChangeEvent event) {
        // Works the same way as damage: cancelling keeps the food level from changing while the
        // player is not logged in.
        if (event.getEntity() instanceof Player player && plugin.getConfigManager().enableHungerProtection()
                && !isLoggedIn(player)) {
            event.setCancelled(true);
        }
    }

    /**
     * Every blocking handler goes through this one lookup by UUID.
     */
    private boolean isLoggedIn(Player player) {
        return plugin.getLoginManager().isLoggedIn(player.getUniqueId());
    }
}
