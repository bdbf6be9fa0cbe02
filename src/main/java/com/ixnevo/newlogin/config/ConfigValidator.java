/*
 * Checks the stored configuration values, logs a warning or error for each out-of-range or
 * unsupported setting, and writes a repaired value into the in-memory configuration. It saves the
 * file once, and only if something changed. Unlike the ConfigManager getters, which clamp on each
 * read, it persists each repair. It returns false only when storage.type is not yaml or captcha is
 * enabled; numeric repairs alone still return true.
 */
package com.ixnevo.newlogin.config;

import com.ixnevo.newlogin.NewLogin;

import org.bukkit.configuration.file.FileConfiguration;

public final class ConfigValidator {

    private ConfigValidator() {
    }

    /**
     * Must run after the plugin's ConfigManager exists, since it edits that manager's
     * configuration object and saves through it.
     */
    public static boolean validateAndRepair(NewLogin plugin) {
        ConfigManager manager = plugin.getConfigManager();
        FileConfiguration config = manager.getConfig();
        boolean changed = false;
        boolean valid = true;

        int min = config.getInt("password.min-length", 6);
        int max = config.getInt("password.max-length", 32);
        if (min < 1) {
            plugin.getLogger().warning("password.min-length must be >= 1. Using 1.");
            config.set("password.min-length", 1);
            changed = true;
        }
        // Compares against the original min floored at 1, so min -5 with max 0 sets both to 1, and
        // min 10 with max 8 sets max to 10.
        if (max < Math.max(min, 1)) {
            plugin.getLogger().warning("password.max-length must be >= password.min-length. Repairing value.");
            config.set("password.max-length", Math.max(min, 1));
            changed = true;
        }
        if (config.getInt("password.pbkdf2-iterations", 210000) < 100000) {
            plugin.getLogger().warning("password.pbkdf2-iterations is too low. Using 100000.");
            config.set("password.pbkdf2-iterations", 100000);
            changed = true;
        }
        if (config.getInt("session.login-timeout", 60) < 0) {
            plugin.getLogger().warning("session.login-timeout cannot be negative. Using 0.");
            config.set("session.login-timeout", 0);
            changed = true;
        }
        // Repairs to 3600, not to the floor of 1 that the getter applies.
        if (config.getInt("session.duration", 3600) < 1) {
            plugin.getLogger().warning("session.duration must be >= 1. Using 3600.");
            config.set("session.duration", 3600);
            changed = true;
        }
        if (config.getInt("security.max-login-attempts", 3) < 1) {
            plugin.getLogger().warning("security.max-login-attempts must be >= 1. Using 3.");
            config.set("security.max-login-attempts", 3);
            changed = true;
        }
        if (config.getInt("security.lockout-duration", 300) < 0) {
            plugin.getLogger().warning("security.lockout-duration cannot be negative. Using 0.");
            config.set("security.lockout-duration", 0);
            changed = true;
        }
        int smtpPort = config.getInt("email.smtp.port", 587);
        // Any port outside 1 to 65535, including 0 or a negative value, is reset to 587.
        if (smtpPort < 1 || smtpPort > 65535) {
            plugin.getLogger().warning("email.smtp.port must be between 1 and 65535. Using 587.");
            config.set("email.smtp.port", 587);
            changed = true;
        }

        String storageType = config.getString("storage.type", "yaml");
        // The comparison ignores case, so "YAML" passes without being rewritten.
        if (!"yaml".equalsIgnoreCase(storageType)) {
            plugin.getLogger().severe("Only YAML storage is implemented. Forcing storage.type to yaml.");
            config.set("storage.type", "yaml");
            changed = true;
            valid = false;
        }
        if (config.getBoolean("captcha.enabled", false)) {
            plugin.getLogger().severe("Captcha is not implemented in this release. Disabling captcha.enabled.");
            config.set("captcha.enabled", false);
            changed = true;
            valid = false;
        }

        // A single save at the end writes all repairs together, and nothing is written when every
        // value was already in range.
        if (changed) {
            manager.saveConfig();
        }
        return valid;
    }
}
