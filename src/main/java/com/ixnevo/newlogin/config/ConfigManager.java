/*
 * Wraps the plugin's Bukkit FileConfiguration and exposes each setting through a typed getter with
 * a default. Numeric getters also apply a lower bound at read time, so an out-of-range value in
 * the file never reaches callers. The constructor loads the file once, and reloadConfig swaps in a
 * freshly read configuration; every getter reads the current config field, so a reload takes
 * effect on the next call. setLoginSpawn is the only method here that calls set on the
 * configuration, and it saves immediately. Messages are read from the messages section and
 * colour-translated, with placeholders optionally filled in, and command lines are reduced to a
 * bare lowercase label for the pre-login allow-list.
 */
package com.ixnevo.newlogin.config;

import com.ixnevo.newlogin.NewLogin;

import java.util.List;
import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.configuration.file.FileConfiguration;

public class ConfigManager {

    /**
     * Owning plugin, which supplies the Bukkit configuration lifecycle (default save, reload,
     * save) and the logger.
     */
    private final NewLogin plugin;
    /**
     * Replaced on each load or reload, and every getter reads through it, so values reflect the
     * last reload rather than later edits on disk.
     */
    private FileConfiguration config;

    public ConfigManager(NewLogin plugin) {
        this.plugin = plugin;
        loadConfig();
    }

    /**
     * Writes the bundled default config.yml only when none exists, then rereads from disk so the
     * cached reference matches the file.
     */
    public void loadConfig() {
        plugin.saveDefaultConfig();
        plugin.reloadConfig();
        this.config = plugin.getConfig();
    }

    /**
     * Unlike loadConfig, this does not write defaults first; it only rereads the file and
     * refreshes the cached reference.
     */
    public void reloadConfig() {
        plugin.reloadConfig();
        this.config = plugin.getConfig();
    }

    /**
     * Writes the plugin's current in-memory configuration to disk, including any set calls made
     * through getConfig or setLoginSpawn.
     */
    public void saveConfig() {
        plugin.saveConfig();
    }

    public FileConfiguration getConfig() {
        return config;
    }

    public int getMinPasswordLength() {
        return Math.max(1, config.getInt("password.min-length", 6));
    }

    /**
     * Never below the effective minimum, so min-length 8 with max-length 4 yields 8.
     */
    public int getMaxPasswordLength() {
        return Math.max(getMinPasswordLength(), config.getInt("password.max-length", 32));
    }

    public boolean requireStrongPassword() {
        return config.getBoolean("password.require-strong", false);
    }

    /**
     * Floor of 100000, so a configured 50000 reads as 100000, while the default is 210000.
     */
    public int getPasswordIterations() {
        return Math.max(100000, config.getInt("password.pbkdf2-iterations", 210000));
    }

    public int getLoginTimeout() {
        return Math.max(0, config.getInt("session.login-timeout", 60));
    }

    public boolean enableAutoLogin() {
        return config.getBoolean("session.auto-login", false);
    }

    /**
     * Clamped to at least 1, so a zero or negative value reads as 1.
     */
    public int getSessionDuration() {
        return Math.max(1, config.getInt("session.duration", 3600));
    }

    public int getMaxLoginAttempts() {
        return Math.max(1, config.getInt("security.max-login-attempts", 3));
    }

    /**
     * The per-IP limit is never lower than the per-player limit: with max-login-attempts 5 and
     * ip-max-login-attempts 2, this returns 5.
     */
    public int getMaxIpLoginAttempts() {
        return Math.max(getMaxLoginAttempts(), config.getInt("security.ip-max-login-attempts", 12));
    }

    public int getLockoutDuration() {
        return Math.max(0, config.getInt("security.lockout-duration", 300));
    }

    public boolean preventCommandsBeforeLogin() {
        return config.getBoolean("security.prevent-commands", true);
    }

    public boolean preventChatBeforeLogin() {
        return config.getBoolean("security.prevent-chat", true);
    }

    public boolean enableLoginSpawn() {
        return config.getBoolean("login-spawn.enabled", false);
    }

    /**
     * Logs a warning and returns null when the named world is not loaded, so callers must check
     * for null. Coordinates default to 0, 64, 0, and yaw and pitch are read as doubles and
     * narrowed to float.
     */
    public Location getLoginSpawn() {
        String worldName = config.getString("login-spawn.world", "world");
        World world = Bukkit.getWorld(worldName);
        if (world == null) {
            plugin.getLogger().warning("Login spawn world not found: " + worldName);
            return null;
        }
        return new Location(world,
                config.getDouble("login-spawn.x", 0),
                config.getDouble("login-spawn.y", 64),
                config.getDouble("login-spawn.z", 0),
                (float) config.getDouble("login-spawn.yaw", 0),
                (float) config.getDouble("login-spawn.pitch", 0));
    }

    /**
     * Ignores a null location or one without a world. Otherwise it turns the login spawn on,
     * writes the world name, coordinates and rotation, and saves to disk at once.
     */
    public void setLoginSpawn(Location location) {
        if (location == null || location.getWorld() == null) {
            return;
        }
        config.set("login-spawn.enabled", true);
        config.set("login-spawn.world", location.getWorld().getName());
        config.set("login-spawn.x", location.getX());
        config.set("login-spawn.y", location.getY());
        config.set("login-spawn.z", location.getZ());
        config.set("login-spawn.yaw", location.getYaw());
        config.set("login-spawn.pitch", location.getPitch());
        saveConfig();
    }

    public boolean enableLoginInvisibility() {
        return config.getBoolean("login-protection.invisibility", false);
    }

    public boolean enableLoginBlindness() {
        return config.getBoolean("login-protection.blindness", false);
    }

    public boolean enableDamageProtection() {
        return config.getBoolean("login-protection.no-damage", true);
    }

    public boolean enableHungerProtection() {
        return config.getBoolean("login-protection.no-hunger", true);
    }

    public boolean isEmailSystemEnabled() {
        return config.getBoolean("email.enabled", false);
    }

    public String getSmtpHost() {
        return config.getString("email.smtp.host", "");
    }

    public int getSmtpPort() {
        return config.getInt("email.smtp.port", 587);
    }

    public String getSmtpUsername() {
        return config.getString("email.smtp.username", "");
    }

    public String getSmtpPassword() {
        return config.getString("email.smtp.password", "");
    }

    public boolean isSmtpTlsEnabled() {
        return config.getBoolean("email.smtp.tls", true);
    }

    public int getSmtpConnectionTimeoutMillis() {
        // Both SMTP timeouts are floored at 1000 milliseconds, so smaller or negative values read
        // as 1000.
        return Math.max(1000, config.getInt("email.smtp.connection-timeout-ms", 10000));
    }

    public int getSmtpReadTimeoutMillis() {
        return Math.max(1000, config.getInt("email.smtp.read-timeout-ms", 10000));
    }

    public String getEmailFrom() {
        return config.getString("email.from", "noreply@localhost");
    }

    public String getEmailSubjectConfirmation() {
        return config.getString("email.subjects.confirmation", "Confirm your email");
    }

    public String getEmailSubjectRecovery() {
        return config.getString("email.subjects.recovery", "Password recovery");
    }

    /**
     * Code expiry is floored at 60, and the default is 900.
     */
    public int getEmailConfirmationExpirySeconds() {
        return Math.max(60, config.getInt("email.confirmation-expiry-seconds", 900));
    }

    public int getEmailRecoveryExpirySeconds() {
        return Math.max(60, config.getInt("email.recovery-expiry-seconds", 900));
    }

    public int getEmailMaxCodeAttempts() {
        return Math.max(1, config.getInt("email.max-code-attempts", 5));
    }

    public int getEmailPlayerCooldownSeconds() {
        return Math.max(0, config.getInt("email.player-cooldown-seconds", 60));
    }

    public int getEmailIpCooldownSeconds() {
        return Math.max(0, config.getInt("email.ip-cooldown-seconds", 60));
    }

    public boolean enableCaptcha() {
        return config.getBoolean("captcha.enabled", false);
    }

    public int getCaptchaLength() {
        return config.getInt("captcha.length", 0);
    }

    public String getCaptchaType() {
        return config.getString("captcha.type", "disabled");
    }

    public List<String> getAllowedCommandsBeforeLogin() {
        return config.getStringList("security.allowed-commands");
    }

    /**
     * Both the typed command and each allow-list entry pass through normalizeCommandLabel, so
     * "/Login pass", "login" and "plugin:login" all match an entry "login". The list is read from
     * config on every call.
     */
    public boolean isCommandAllowedBeforeLogin(String commandLine) {
        String normalizedCommand = normalizeCommandLabel(commandLine);
        for (String allowed : getAllowedCommandsBeforeLogin()) {
            if (normalizedCommand.equals(normalizeCommandLabel(allowed))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Null yields an empty string. Otherwise the line is trimmed, lowercased with the root locale,
     * stripped of one leading slash, cut to its first word, and then stripped of any namespace
     * prefix.
     */
    public static String normalizeCommandLabel(String commandLine) {
        if (commandLine == null) {
            return "";
        }
        String normalized = commandLine.trim().toLowerCase(Locale.ROOT);
        if (normalized.startsWith("/")) {
            normalized = normalized.substring(1);
        }
        int firstSpace = normalized.indexOf(' ');
        if (firstSpace >= 0) {
            normalized = normalized.substring(0, firstSpace);
        }
        // Strip a "plugin:" namespace prefix
        int namespace = normalized.indexOf(':');
        // The prefix is removed only when at least one character follows the colon, so "foo:"
        // stays "foo:". For "/MyPlugin:Spawn home" the result is "spawn".
        if (namespace >= 0 && namespace < normalized.length() - 1) {
            normalized = normalized.substring(namespace + 1);
        }
        return normalized;
    }

    /**
     * A missing key produces a red "Missing message" text naming the key instead of null, and "&"
     * colour codes are translated.
     */
    public String getMessage(String key) {
        return color(config.getString("messages." + key, "&cMissing message: " + key));
    }

    /**
     * Puts the same value into every listed placeholder and into one named after the key itself,
     * so key "too-short" also fills "{too-short}". A message can therefore carry only one distinct
     * value, and because replacement runs after colour translation, "&" codes inside the value
     * stay untranslated.
     */
    public String getMessage(String key, String value) {
        return getMessage(key)
                .replace("{value}", value)
                .replace("{player}", value)
                .replace("{email}", value)
                .replace("{time}", value)
                .replace("{min}", value)
                .replace("{max}", value)
                .replace("{file}", value)
                .replace("{" + key + "}", value);
    }

    /**
     * Replaces only the one named placeholder and leaves any others in the text untouched.
     */
    public String formatMessage(String key, String placeholder, String value) {
        return getMessage(key).replace("{" + placeholder + "}", value);
    }

    /**
     * Null becomes an empty string before "&" codes are converted to Bukkit colour codes.
     */
    public String color(String message) {
        return ChatColor.translateAlternateColorCodes('&', message == null ? "" : message);
    }

    public boolean isDebugEnabled() {
        return config.getBoolean("debug", false);
    }

    public String getStorageType() {
        return config.getString("storage.type", "yaml");
    }

    public String getDatabaseHost() {
        return config.getString("storage.mysql.host", "");
    }

    public int getDatabasePort() {
        // Port 0 and the empty-string defaults here are returned as they are, with no range check.
        return config.getInt("storage.mysql.port", 0);
    }

    public String getDatabaseName() {
        return config.getString("storage.mysql.database", "");
    }

    public String getDatabaseUsername() {
        return config.getString("storage.mysql.username", "");
    }

    public String getDatabasePassword() {
        return config.getString("storage.mysql.password", "");
    }

    public String getTablePrefix() {
        return config.getString("storage.mysql.table-prefix", "");
    }

    public boolean shouldStoreLastIp() {
        return config.getBoolean("privacy.store-last-ip", true);
    }

    public boolean logSuccessfulLogins() {
        return config.getBoolean("logging.successful-logins", true);
    }

    public boolean logFailedLogins() {
        return config.getBoolean("logging.failed-logins", true);
    }

    public boolean logPasswordChanges() {
        return config.getBoolean("logging.password-changes", true);
    }

    public boolean logRegistrations() {
        return config.getBoolean("logging.registrations", true);
    }

    public boolean logSensitiveAdminLookups() {
        return config.getBoolean("logging.sensitive-admin-lookups", true);
    }
}
