/*
 * Tracks the login state of online players and the rules around it: failed-attempt counting with
 * per-player and per-address lockouts, password checks and strength rules, and auto-login
 * sessions. It also manages the hidden, blinded and moved-to-spawn state of players who have not
 * logged in. processPlayerJoin and processLogout put a player into that restricted state,
 * processSuccessfulLogin lifts it and records the login, and processPlayerQuit and
 * restoreAllOnlinePlayers clear it. All state lives in concurrent maps held only in memory, keyed
 * by player UUID or address string. Settings are read from the ConfigManager on each call rather
 * than cached here.
 */
package com.ixnevo.newlogin;

import java.net.InetSocketAddress;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public class LoginManager {
    private static final SecureRandom RANDOM = new SecureRandom();

    private final NewLogin plugin;
    private final PlayerManager playerManager;
    /**
     * Only true is ever stored; logging out removes the key, so absence means logged out.
     */
    private final Map<UUID, Boolean> loggedInPlayers = new ConcurrentHashMap<>();
    private final Map<UUID, Integer> loginAttempts = new ConcurrentHashMap<>();
    /**
     * Lockout end times in epoch milliseconds, per player; the two address maps below mirror the
     * counter and lockout maps for address strings.
     */
    private final Map<UUID, Long> lockoutTime = new ConcurrentHashMap<>();
    private final Map<String, Integer> ipLoginAttempts = new ConcurrentHashMap<>();
    private final Map<String, Long> ipLockoutTime = new ConcurrentHashMap<>();
    private final Map<String, SessionData> sessions = new ConcurrentHashMap<>();
    private final Map<UUID, Location> savedLocations = new ConcurrentHashMap<>();
    private final Map<UUID, Boolean> invisiblePlayers = new ConcurrentHashMap<>();
    private final Map<UUID, Boolean> blindedPlayers = new ConcurrentHashMap<>();

    public LoginManager(NewLogin plugin, PlayerManager playerManager) {
        this.plugin = plugin;
        this.playerManager = playerManager;
    }

    public boolean isLoggedIn(UUID uuid) {
        return loggedInPlayers.getOrDefault(uuid, false);
    }

    public void setLoggedIn(UUID uuid, boolean loggedIn) {
        if (loggedIn) {
            loggedInPlayers.put(uuid, true);
            // Logging in clears the player's failure count and lockout but leaves the address
            // counters alone; processSuccessfulLogin clears those as well.
            resetLoginAttempts(uuid);
        } else {
            loggedInPlayers.remove(uuid);
        }
    }

    public boolean isLockedOut(UUID uuid) {
        return isLocked(lockoutTime, uuid);
    }

    public boolean isIpLockedOut(String ip) {
        return isLocked(ipLockoutTime, ip);
    }

    /**
     * Removes an expired entry when it is checked, so a lockout ends lazily on the first check
     * after its end time. The attempt count is kept, so one more failure at or above the limit
     * locks again at once.
     */
    private <T> boolean isLocked(Map<T, Long> lockouts, T key) {
        Long until = lockouts.get(key);
        if (until == null) {
            return false;
        }
        if (System.currentTimeMillis() >= until) {
            lockouts.remove(key);
            return false;
        }
        return true;
    }

    public int getRemainingLockoutTime(UUID uuid) {
        return remainingSeconds(lockoutTime.get(uuid));
    }

    public int getRemainingIpLockoutTime(String ip) {
        return remainingSeconds(ipLockoutTime.get(ip));
    }

    private int remainingSeconds(Long until) {
        if (until == null) {
            return 0;
        }
        // Integer division drops the fraction: 2,500 ms left reports 2 seconds, and the last 999
        // ms report 0 while the lockout still holds.
        return (int) Math.max(0, (until - System.currentTimeMillis()) / 1000L);
    }

    public void incrementLoginAttempts(UUID uuid) {
        incrementLoginAttempts(uuid, null);
    }

    public void incrementLoginAttempts(UUID uuid, String ip) {
        // merge returns the updated count atomically. Example: with a limit of 5 and a 300-second
        // duration, the fifth failure sets the end time to now plus 300,000 ms, and each further
        // failure pushes it out again.
        int attempts = loginAttempts.merge(uuid, 1, Integer::sum);
        if (attempts >= plugin.getConfigManager().getMaxLoginAttempts()) {
            lockoutTime.put(uuid, System.currentTimeMillis() + plugin.getConfigManager().getLockoutDuration() * 1000L);
        }

        // Address counting is skipped for a null or blank address. getAddress yields "unknown"
        // instead of null, so players without a resolvable address share one counter.
        if (ip != null && !ip.isBlank()) {
            int ipAttempts = ipLoginAttempts.merge(ip, 1, Integer::sum);
            if (ipAttempts >= plugin.getConfigManager().getMaxIpLoginAttempts()) {
                ipLockoutTime.put(ip, System.currentTimeMillis() + plugin.getConfigManager().getLockoutDuration() * 1000L);
            }
        }
    }

    public int getLoginAttempts(UUID uuid) {
        return loginAttempts.getOrDefault(uuid, 0);
    }

    public void resetLoginAttempts(UUID uuid) {
        loginAttempts.remove(uuid);
        lockoutTime.remove(uuid);
    }

    public void resetLoginAttempts(UUID uuid, String ip) {
        resetLoginAttempts(uuid);
        if (ip != null) {
            ipLoginAttempts.remove(ip);
            ipLockoutTime.remove(ip);
        }
    }

    // The salt argument is ignored; the hasher produces its own
    public String hashPassword(String password, String ignoredSalt) {
        return PasswordHasher.hash(password, plugin.getConfigManager().getPasswordIterations());
    }

    public String generateSalt() {
        byte[] salt = new byte[16];
        RANDOM.nextBytes(salt);
        return Base64.getEncoder().encodeToString(salt);
    }

    /**
     * The stored hash is checked with the configured iteration count. On success, a hash the
     * verifier flags for rehashing is replaced with a fresh one and saved asynchronously, so old
     * hashes are upgraded as players log in.
     */
    public boolean checkPassword(UUID uuid, String password) {
        String stored = playerManager.getHashedPassword(uuid);
        PasswordHasher.VerificationResult result = PasswordHasher.verify(
                password, stored, plugin.getConfigManager().getPasswordIterations());

        if (result.valid() && result.needsRehash()) {
            playerManager.setHashedPassword(uuid,
                    PasswordHasher.hash(password, plugin.getConfigManager().getPasswordIterations()));
            plugin.getDataManager().savePlayerDataAsync(playerManager);
        }

        return result.valid();
    }

    public boolean isPasswordValid(String password) {
        return getPasswordValidationError(password) == null;
    }

    /**
     * Returns the player-facing message for the first rule broken, or null when the password
     * passes. A null password counts as too short, and the maximum is checked only after the
     * minimum.
     */
    public String getPasswordValidationError(String password) {
        if (password == null) {
            return plugin.getConfigManager().formatMessage("password-too-short",
                    "min", String.valueOf(plugin.getConfigManager().getMinPasswordLength()));
        }

        if (password.length() < plugin.getConfigManager().getMinPasswordLength()) {
            return plugin.getConfigManager().formatMessage("password-too-short",
                    "min", String.valueOf(plugin.getConfigManager().getMinPasswordLength()));
        }

        if (password.length() > plugin.getConfigManager().getMaxPasswordLength()) {
            return plugin.getConfigManager().formatMessage("password-too-long",
                    "max", String.valueOf(plugin.getConfigManager().getMaxPasswordLength()));
        }

        // Strong passwords need at least one uppercase, one lowercase and one digit character:
        // "abc12345" fails for lack of an uppercase letter, while "Abc12345" passes.
        if (plugin.getConfigManager().requireStrongPassword()) {
            boolean upper = password.chars().anyMatch(Character::isUpperCase);
            boolean lower = password.chars().anyMatch(Character::isLowerCase);
            boolean digit = password.chars().anyMatch(Character::isDigit);
            if (!upper || !lower || !digit) {
                return plugin.getConfigManager().getMessage("password-weak");
            }
        }

        return null;
    }

    public void kickUnregisteredPlayer(Player player) {
        int timeout = plugin.getConfigManager().getLoginTimeout();
        // A timeout of zero or less, or the bypass permission, disables the kick.
        if (timeout <= 0 || player.hasPermission("newlogin.bypass.timeout")) {
            return;
        }

        UUID uuid = player.getUniqueId();
        // The delay is in server ticks at 20 per second, so a 60-second timeout waits 1,200 ticks.
        // The check runs whether or not the player is registered.
        plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
            Player online = Bukkit.getPlayer(uuid);
            // Only the same join is kicked: a player who left and rejoined is a new Player with a
            // timeout of its own, and a logged-in player is left alone.
            if (online == player && online.isOnline() && !isLoggedIn(uuid)) {
                online.kickPlayer(plugin.getConfigManager().getMessage("login-timeout-kick"));
            }
        }, timeout * 20L);
    }

    public void createSession(UUID uuid, String ipAddress) {
        if (!plugin.getConfigManager().enableAutoLogin()) {
            return;
        }
        // A session lasts the configured number of seconds from the login that created it.
        long expiry = System.currentTimeMillis() + plugin.getConfigManager().getSessionDuration() * 1000L;
        sessions.put(sessionKey(uuid, ipAddress), new SessionData(uuid, expiry));
    }

    public boolean hasValidSession(UUID uuid, String ipAddress) {
        // Expired sessions are purged first; the expiry check below still guards an entry that
        // expires between the two steps.
        clearExpiredSessions();
        SessionData data = sessions.get(sessionKey(uuid, ipAddress));
        return data != null && data.playerUUID.equals(uuid) && data.expiryTime > System.currentTimeMillis();
    }

    public void removeSession(String ipAddress) {
        // Drops every session made from the address, for any player, by matching the key suffix.
        sessions.keySet().removeIf(key -> key.endsWith("@" + ipAddress));
    }

    public void clearExpiredSessions() {
        long now = System.currentTimeMillis();
        sessions.entrySet().removeIf(entry -> entry.getValue().expiryTime <= now);
    }

    // Sessions are bound to both the player and the address they logged in from
    private String sessionKey(UUID uuid, String ipAddress) {
        // A null address maps to "unknown", the same text getAddress returns, so both cases share
        // one key.
        return uuid + "@" + (ipAddress == null ? "unknown" : ipAddress);
    }

    public void saveAndTeleportToLoginSpawn(Player player) {
        Location spawn = plugin.getConfigManager().getLoginSpawn();
        if (spawn == null) {
            return;
        }
        // putIfAbsent keeps the first saved location, so a second call while still logged out does
        // not replace it with the spawn point.
        savedLocations.putIfAbsent(player.getUniqueId(), player.getLocation());
        // The teleport runs as a scheduled task on the server thread, so it happens after this
        // method returns.
        plugin.getServer().getScheduler().runTask(plugin, () -> player.teleport(spawn));
    }

    public void restorePlayerLocation(Player player) {
        // The entry is removed before the teleport, so a location is restored at most once.
        Location location = savedLocations.remove(player.getUniqueId());
        if (location != null) {
            plugin.getServer().getScheduler().runTask(plugin, () -> player.teleport(location));
        }
    }

    public boolean hasSavedLocation(UUID uuid) {
        return savedLocations.containsKey(uuid);
    }

    public Location getSavedLocation(UUID uuid) {
        return savedLocations.get(uuid);
    }

    public void setSavedLocation(UUID uuid, Location location) {
        savedLocations.put(uuid, location);
    }

    public void removeSavedLocation(UUID uuid) {
        savedLocations.remove(uuid);
    }

    public void setPlayerInvisible(Player player, boolean invisible) {
        UUID uuid = player.getUniqueId();
        if (invisible) {
            // When invisibility is disabled nothing is recorded or hidden, so isPlayerInvisible
            // stays false.
            if (!plugin.getConfigManager().enableLoginInvisibility()) {
                return;
            }
            invisiblePlayers.put(uuid, true);
            // The effect lasts Integer.MAX_VALUE ticks without particles. Every other online
            // player is also told to hide this player, so they stay unseen until
            // setPlayerInvisible(false) runs.
            player.addPotionEffect(new PotionEffect(PotionEffectType.INVISIBILITY, Integer.MAX_VALUE, 0, false, false));
            for (Player other : Bukkit.getOnlinePlayers()) {
                if (!other.equals(player)) {
                    other.hidePlayer(plugin, player);
                }
            }
        } else {
            invisiblePlayers.remove(uuid);
            // This reverses only what the branch above did; hides set by
            // hideNewPlayerFromUnloggedPlayers stay in place.
            player.removePotionEffect(PotionEffectType.INVISIBILITY);
            for (Player other : Bukkit.getOnlinePlayers()) {
                if (!other.equals(player)) {
                    other.showPlayer(plugin, player);
                }
            }
        }
    }

    public boolean isPlayerInvisible(UUID uuid) {
        return invisiblePlayers.getOrDefault(uuid, false);
    }

    public void setPlayerBlind(Player player, boolean blind) {
        UUID uuid = player.getUniqueId();
        if (blind) {
            // When blindness is disabled nothing is recorded, so the map holds only players who
            // actually got the effect.
            if (!plugin.getConfigManager().enableLoginBlindness()) {
                return;
            }
            blindedPlayers.put(uuid, true);
            player.addPotionEffect(new PotionEffect(PotionEffectType.BLINDNESS, Integer.MAX_VALUE, 0, false, false));
        } else {
            blindedPlayers.remove(uuid);
            player.removePotionEffect(PotionEffectType.BLINDNESS);
        }
    }

    /**
     * Works both ways: the player stops seeing others who are not logged in, and if the player is
     * not logged in, every other player stops seeing them.
     */
    public void hideNewPlayerFromUnloggedPlayers(Player player) {
        if (!plugin.getConfigManager().enableLoginInvisibility()) {
            return;
        }
        for (Player other : Bukkit.getOnlinePlayers()) {
            if (!other.equals(player) && !isLoggedIn(other.getUniqueId())) {
                player.hidePlayer(plugin, other);
            }
            if (!other.equals(player) && !isLoggedIn(player.getUniqueId())) {
                other.hidePlayer(plugin, player);
            }
        }
    }

    public void processSuccessfulLogin(Player player) {
        UUID uuid = player.getUniqueId();
        // Steps run in order: login state and counters first, then the last-login record and
        // session, then location, visibility and effects, and finally an asynchronous save of all
        // player data.
        String ip = getAddress(player);
        setLoggedIn(uuid, true);
        resetLoginAttempts(uuid, ip);
        playerManager.updateLastLogin(uuid, ip, plugin.getConfigManager().shouldStoreLastIp());
        createSession(uuid, ip);

        if (plugin.getConfigManager().enableLoginSpawn()) {
            restorePlayerLocation(player);
        }

        setPlayerInvisible(player, false);
        setPlayerBlind(player, false);

        // Shows the player to everyone and the logged-in players to the player, undoing hides that
        // setPlayerInvisible(false) does not reverse; unlogged players stay hidden.
        for (Player other : Bukkit.getOnlinePlayers()) {
            if (!other.equals(player)) {
                other.showPlayer(plugin, player);
                if (isLoggedIn(other.getUniqueId())) {
                    player.showPlayer(plugin, other);
                }
            }
        }

        plugin.getDataManager().savePlayerDataAsync(playerManager);
    }

    public void processPlayerJoin(Player player) {
        UUID uuid = player.getUniqueId();
        String ip = getAddress(player);
        clearExpiredSessions();

        // Auto-login needs both a registered account and an unexpired session for this exact UUID
        // and address. It goes through the same path as a typed login.
        if (playerManager.isRegistered(uuid) && hasValidSession(uuid, ip)) {
            processSuccessfulLogin(player);
            player.sendMessage(plugin.getConfigManager().getMessage("auto-login-success"));
            return;
        }

        // A player already marked logged in keeps that state. Everyone else gets the welcome
        // message, spawn move, effects, hides and timeout kick.
        if (!isLoggedIn(uuid)) {
            player.sendMessage(plugin.getConfigManager().getMessage("welcome"));

            if (plugin.getConfigManager().enableLoginSpawn()) {
                saveAndTeleportToLoginSpawn(player);
            }
            setPlayerInvisible(player, true);
            setPlayerBlind(player, true);
            hideNewPlayerFromUnloggedPlayers(player);
            kickUnregisteredPlayer(player);
        }
    }

    public void processPlayerQuit(Player player) {
        UUID uuid = player.getUniqueId();
        // State and effects are cleared, and the saved location is dropped without teleporting
        // back.
        setLoggedIn(uuid, false);
        setPlayerInvisible(player, false);
        setPlayerBlind(player, false);
        savedLocations.remove(uuid);
    }

    /**
     * Logout repeats the restricted join steps except the welcome message and timeout kick, and
     * leaves any session in place.
     */
    public void processLogout(Player player) {
        setLoggedIn(player.getUniqueId(), false);
        if (plugin.getConfigManager().enableLoginSpawn()) {
            saveAndTeleportToLoginSpawn(player);
        }
        setPlayerInvisible(player, true);
        setPlayerBlind(player, true);
        hideNewPlayerFromUnloggedPlayers(player);
    }

    public void restoreAllOnlinePlayers() {
        // Clears effects, shows each player to the others and forgets saved locations without
        // teleporting anyone back.
        for (Player player : Bukkit.getOnlinePlayers()) {
            setPlayerInvisible(player, false);
            setPlayerBlind(player, false);
            savedLocations.remove(player.getUniqueId());
        }
    }

    public String getAddress(Player player) {
        // A missing or unresolved address becomes "unknown", so callers always get a non-null
        // string.
        InetSocketAddress address = player.getAddress();
        if (address == null || address.getAddress() == null) {
            return "unknown";
        }
        return address.getAddress().getHostAddress();
    }

    /**
     * Holds the owner and epoch-millisecond expiry of one session; hasValidSession compares the
     * owner to the requested UUID as well as matching the key.
     */
    public static class SessionData {
        private final UUID playerUUID;
        private final long expiryTime;

        public SessionData(UUID playerUUID, long expiryTime) {
            this.playerUUID = playerUUID;
            this.expiryTime = expiryTime;
        }

        public UUID getPlayerUUID() {
            return playerUUID;
        }

        public long getExpiryTime() {
            return expiryTime;
        }
    }
}
