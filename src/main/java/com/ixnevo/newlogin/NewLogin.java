/*
 * Plugin entry point. On enable it builds the managers, loads saved accounts and wires up the
 * commands and the player listener. On disable it lifts player effects, saves player data and
 * shuts down email handling. Other classes reach the managers through the getters here, so each
 * getter returns null until onEnable has built that manager.
 */
package com.ixnevo.newlogin;

import com.ixnevo.newlogin.commands.ChangePasswordCommand;
import com.ixnevo.newlogin.commands.EmailCommand;
import com.ixnevo.newlogin.commands.LoginCommand;
import com.ixnevo.newlogin.commands.LogoutCommand;
import com.ixnevo.newlogin.commands.NewLoginAdminCommand;
import com.ixnevo.newlogin.commands.RegisterCommand;
import com.ixnevo.newlogin.commands.ResetPasswordCommand;
import com.ixnevo.newlogin.commands.UnregisterCommand;
import com.ixnevo.newlogin.config.ConfigManager;
import com.ixnevo.newlogin.config.ConfigValidator;
import com.ixnevo.newlogin.listeners.PlayerListener;

import org.bukkit.command.CommandExecutor;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.plugin.java.JavaPlugin;

public class NewLogin extends JavaPlugin {
    private PlayerManager playerManager;
    private LoginManager loginManager;
    private DataManager dataManager;
    private ConfigManager configManager;
    private EmailManager emailManager;

    @Override
    public void onEnable() {
        // The configuration is loaded and validated first because the managers and commands below
        // read settings from it.
        configManager = new ConfigManager(this);
        ConfigValidator.validateAndRepair(this);

        playerManager = new PlayerManager();
        dataManager = new DataManager(this);
        // Accounts are loaded before the login manager, commands and listener are created, so
        // those start with the saved accounts in place.
        dataManager.loadPlayerData(playerManager);

        loginManager = new LoginManager(this, playerManager);
        emailManager = new EmailManager(this);

        registerCommand("register", new RegisterCommand(this));
        registerCommand("login", new LoginCommand(this));
        registerCommand("changepassword", new ChangePasswordCommand(this));
        registerCommand("resetpassword", new ResetPasswordCommand(this));
        registerCommand("logout", new LogoutCommand(this));
        registerCommand("unregister", new UnregisterCommand(this));
        registerCommand("newlogin", new NewLoginAdminCommand(this));
        registerCommand("email", new EmailCommand(this));

        getServer().getPluginManager().registerEvents(new PlayerListener(this), this);

        getLogger().info("NewLogin 4.0.2 enabled.");
    }

    @Override
    public void onDisable() {
        // Each step is guarded because onEnable may have stopped before building every manager.
        if (loginManager != null) {
            // Effects are lifted first so players are not left invisible or blind once the plugin
            // stops.
            loginManager.restoreAllOnlinePlayers();
        }
        if (dataManager != null && playerManager != null) {
            // The final save runs on this thread, so it finishes before the plugin stops.
            dataManager.savePlayerData(playerManager);
        }
        if (emailManager != null) {
            emailManager.shutdown();
        }
        getLogger().info("NewLogin disabled.");
    }

    // Attaches the executor and tab completer roles the given object implements
    private void registerCommand(String name, Object executor) {
        PluginCommand command = getCommand(name);
        if (command == null) {
            getLogger().warning("Missing command in plugin.yml: " + name);
            return;
        }
        if (executor instanceof CommandExecutor commandExecutor) {
            command.setExecutor(commandExecutor);
        }
        if (executor instanceof TabCompleter tabCompleter) {
            command.setTabCompleter(tabCompleter);
        }
    }

    public PlayerManager getPlayerManager() {
        return playerManager;
    }

    public LoginManager getLoginManager() {
        return loginManager;
    }

    public DataManager getDataManager() {
        return dataManager;
    }

    public ConfigManager getConfigManager() {
        return configManager;
    }

    public EmailManager getEmailManager() {
        return emailManager;
    }
}
