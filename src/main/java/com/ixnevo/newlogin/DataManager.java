/*
 * Keeps player accounts in players.yml inside the plugin data folder and moves them between that
 * file and a PlayerManager. At startup loadPlayerData reads every entry into the PlayerManager.
 * Older files are backed up and restamped before they are read. Later saves rebuild the whole file
 * from a PlayerManager snapshot, either on the caller's thread or on an asynchronous task. One
 * lock guards the file and the cached configuration, and a running snapshot number keeps an older
 * snapshot from overwriting a newer one when writes finish out of order.
 */
package com.ixnevo.newlogin;

import java.io.File;
import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

public class DataManager {
    /**
     * Files below this version that hold players are backed up and restamped on load; every
     * snapshot write stamps this value.
     */
    private static final int SCHEMA_VERSION = 2;

    private final NewLogin plugin;
    private final File configFile;
    /**
     * Held for every read or write of players.yml and every swap of the cached configuration. The
     * monitor is reentrant, so removePlayerData can call reloadConfig and saveConfig while already
     * holding it.
     */
    private final Object ioLock = new Object();
    /**
     * Numbers snapshots in the order they are taken, on the thread that takes them, not in the
     * order their writes run.
     */
    private final AtomicLong snapshotCount = new AtomicLong();
    /**
     * Number of the last snapshot saved to disk; it is read and written only under ioLock.
     */
    private long writtenSnapshot;
    private FileConfiguration dataConfig;

    public DataManager(NewLogin plugin) {
        this.plugin = plugin;
        configFile = new File(plugin.getDataFolder(), "players.yml");

        // A missing folder or file is created so the first load reads an empty file. A creation
        // failure is only logged and construction goes on.
        if (!configFile.exists()) {
            plugin.getDataFolder().mkdirs();
            try {
                if (configFile.createNewFile()) {
                    plugin.getLogger().info("Created players.yml.");
                }
            } catch (IOException e) {
                plugin.getLogger().severe("Could not create players.yml: " + e.getMessage());
            }
        }

        reloadConfig();
    }

    public void reloadConfig() {
        synchronized (ioLock) {
            dataConfig = YamlConfiguration.loadConfiguration(configFile);
        }
    }

    public FileConfiguration getConfig() {
        if (dataConfig == null) {
            reloadConfig();
        }
        return dataConfig;
    }

    public void saveConfig() {
        synchronized (ioLock) {
            try {
                getConfig().save(configFile);
            } catch (IOException e) {
                plugin.getLogger().severe("Could not save " + configFile + ": " + e.getMessage());
            }
        }
    }

    public void loadPlayerData(PlayerManager playerManager) {
        reloadConfig();
        FileConfiguration config = getConfig();
        // A file with no schema-version key counts as version 1.
        int schemaVersion = config.getInt("schema-version", 1);

        // Migration only restamps the version; entries are read the same way below. Example: a
        // file with players and no version key is copied to a backup, set to 2 and saved before
        // loading. A file without players is left untouched.
        if (schemaVersion < SCHEMA_VERSION && config.contains("players")) {
            backupData();
            config.set("schema-version", SCHEMA_VERSION);
            saveConfig();
        }

        if (!config.contains("players")) {
            plugin.getLogger().info("No player data found.");
            return;
        }

        int loaded = 0;
        int skipped = 0;
        ConfigurationSection section = config.getConfigurationSection("players");
        if (section == null) {
            return;
        }

        // Keys are read one level deep, so each child of players must be a UUID string. A bad
        // entry is counted as skipped and the loop moves on to the next one.
        for (String uuidString : section.getKeys(false)) {
            try {
                UUID uuid = UUID.fromString(uuidString);
                String base = "players." + uuidString + ".";
                String password = config.getString(base + "password");
                if (password == null || password.isBlank()) {
                    plugin.getLogger().warning("Skipping player without a password hash: " + uuidString);
                    skipped++;
                    continue;
                }

                // A missing registration date becomes the load time, and a missing last login
                // falls back to that registration date.
                long registrationDate = config.getLong(base + "registration-date", System.currentTimeMillis());
                long lastLogin = config.getLong(base + "last-login", registrationDate);
                int loginCount = config.getInt(base + "login-count", 0);
                String lastIp = config.getString(base + "last-ip", null);
                String email = config.getString(base + "email", null);
                // Entries without a verification flag count as verified when they carry an email
                boolean verified = config.contains(base + "email-verified")
                        ? config.getBoolean(base + "email-verified", false)
                        : email != null && !email.isBlank();

                // Registration comes first so the data, email and verification setters have an
                // account to attach to.
                playerManager.registerPlayer(uuid, password);
                playerManager.setPlayerData(uuid,
                        new PlayerManager.PlayerData(registrationDate, lastLogin, loginCount, lastIp));
                if (email != null && !email.isBlank()) {
                    playerManager.setPlayerEmail(uuid, email);
                    playerManager.setEmailVerified(uuid, verified);
                }
                loaded++;
            } catch (IllegalArgumentException e) {
                plugin.getLogger().warning("Invalid UUID in players.yml: " + uuidString);
                skipped++;
            } catch (Exception e) {
                plugin.getLogger().warning("Failed to load player " + uuidString + ": " + e.getMessage());
                skipped++;
            }
        }

        plugin.getLogger().info("Loaded data for " + loaded + " players.");
        if (skipped > 0) {
            plugin.getLogger().warning(skipped + " player entries were skipped.");
        }
    }

    public void savePlayerData(PlayerManager playerManager) {
        // Writes on the calling thread. The number is taken after the snapshot, so this save ranks
        // correctly against pending async saves.
        writeSnapshot(playerManager.snapshot(), snapshotCount.incrementAndGet());
    }

    public void savePlayerDataAsync(PlayerManager playerManager) {
        // The snapshot is taken on the calling thread before the task is scheduled, so the
        // background write touches only this copy and not the live PlayerManager.
        PlayerManager.PlayerSnapshot snapshot = playerManager.snapshot();
        long number = snapshotCount.incrementAndGet();
        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> writeSnapshot(snapshot, number));
    }

    // Writes a fresh file from the snapshot and makes it the cached config, unless a newer snapshot
    // was written already
    private void writeSnapshot(PlayerManager.PlayerSnapshot snapshot, long number) {
        YamlConfiguration output = new YamlConfiguration();
        output.set("schema-version", SCHEMA_VERSION);

        for (PlayerManager.PlayerRecord record : snapshot.records()) {
            String base = "players." + record.uuid() + ".";
            output.set(base + "password", record.passwordHash());
            output.set(base + "registration-date", record.data().getRegistrationDate());
            output.set(base + "last-login", record.data().getLastLogin());
            output.set(base + "login-count", record.data().getLoginCount());
            output.set(base + "last-ip", record.data().getLastIP());
            output.set(base + "email", record.email());
            output.set(base + "email-verified", record.emailVerified());
        }

        synchronized (ioLock) {
            // Example: an async save numbered 5 that finishes after a synchronous save numbered 6
            // is dropped, so the file keeps the newer data.
            if (number < writtenSnapshot) {
                return;
            }
            try {
                output.save(configFile);
                // The written object becomes the cache, so later reads and backups match the file
                // without reloading it. On failure neither the cache nor the counter changes.
                dataConfig = output;
                writtenSnapshot = number;
            } catch (IOException e) {
                plugin.getLogger().severe("Could not save players.yml: " + e.getMessage());
            }
        }
    }

    public void removePlayerData(UUID uuid) {
        synchronized (ioLock) {
            // Reloads from disk before removing, so the change applies to the saved file rather
            // than to a cache that may lag behind it.
            reloadConfig();
            getConfig().set("players." + uuid, null);
            saveConfig();
        }
        plugin.getLogger().info("Removed data from players.yml for " + uuid);
    }

    public boolean hasPlayerData(UUID uuid) {
        // Checks the cached configuration, not the file on disk.
        return getConfig().contains("players." + uuid);
    }

    public void backupData() {
        backupDataFile();
    }

    /**
     * Saves the cached configuration to a timestamped file and returns it, or null if the save
     * fails; backupData discards the result.
     */
    public File backupDataFile() {
        synchronized (ioLock) {
            // The millisecond timestamp gives each backup its own name; two backups made in the
            // same millisecond share one file.
            File backupFile = new File(plugin.getDataFolder(), "players-backup-" + System.currentTimeMillis() + ".yml");
            try {
                getConfig().save(backupFile);
                plugin.getLogger().info("Backup created: " + backupFile.getName());
                return backupFile;
            } catch (IOException e) {
                plugin.getLogger().severe("Could not create backup: " + e.getMessage());
                return null;
            }
        }
    }

    public int getTotalRegisteredPlayers() {
        // Counts entries in the cached configuration, including any that were skipped while
        // loading.
        ConfigurationSection players = getConfig().getConfigurationSection("players");
        return players == null ? 0 : players.getKeys(false).size();
    }
}
