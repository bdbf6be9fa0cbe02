/*
 * Holds all account state in memory, keyed by player UUID, across six concurrent maps: password
 * hashes, login statistics, normalized emails, verification flags and two kinds of pending
 * time-limited codes. Registering stores the hash and adds a PlayerData stamped with the current
 * time if none exists; unregistering clears every map for that UUID. Pending email and recovery
 * codes are kept as records that expire and count wrong guesses, and the getters drop expired
 * records when they are read. snapshot() walks the registered players and copies their state into
 * a list of records that later changes to the live PlayerData objects do not affect.
 */
package com.ixnevo.newlogin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class PlayerManager {

    /**
     * A key here is what isRegistered tests; the other maps may hold entries for the same UUID,
     * but those entries do not make a player registered.
     */
    private final Map<UUID, String> registeredPlayers = new ConcurrentHashMap<>();
    private final Map<UUID, PlayerData> playerData = new ConcurrentHashMap<>();
    private final Map<UUID, String> playerEmails = new ConcurrentHashMap<>();
    /**
     * Stores only true; an unverified or cleared state is an absent key, which isEmailVerified
     * reads back as false.
     */
    private final Map<UUID, Boolean> emailVerified = new ConcurrentHashMap<>();
    private final Map<UUID, PendingEmailData> pendingEmails = new ConcurrentHashMap<>();
    private final Map<UUID, PendingRecoveryData> pendingRecoveries = new ConcurrentHashMap<>();

    public boolean isRegistered(UUID uuid) {
        return registeredPlayers.containsKey(uuid);
    }

    public void registerPlayer(UUID uuid, String passwordHash) {
        registeredPlayers.put(uuid, passwordHash);
        // putIfAbsent keeps existing statistics, so a player registered again without
        // unregisterPlayer keeps their registration date and login count.
        playerData.putIfAbsent(uuid, new PlayerData(System.currentTimeMillis()));
    }

    public void unregisterPlayer(UUID uuid) {
        registeredPlayers.remove(uuid);
        playerData.remove(uuid);
        playerEmails.remove(uuid);
        emailVerified.remove(uuid);
        pendingEmails.remove(uuid);
        pendingRecoveries.remove(uuid);
    }

    public String getHashedPassword(UUID uuid) {
        return registeredPlayers.get(uuid);
    }

    public void setHashedPassword(UUID uuid, String passwordHash) {
        // Only replaces an existing hash; unlike registerPlayer it never creates an account, and
        // it throws IllegalArgumentException for an unknown UUID.
        if (!registeredPlayers.containsKey(uuid)) {
            throw new IllegalArgumentException("Player is not registered: " + uuid);
        }
        registeredPlayers.put(uuid, passwordHash);
    }

    public Map<UUID, String> getRegisteredPlayers() {
        // The view is read-only but live, so it reflects later registrations and removals.
        return Collections.unmodifiableMap(registeredPlayers);
    }

    public int getRegisteredCount() {
        return registeredPlayers.size();
    }

    public void updateLastLogin(UUID uuid, String ipAddress, boolean storeLastIp) {
        // Creates PlayerData on demand so a login still records for a player with no statistics;
        // the registration date and lastLogin then come from two separate clock reads in this
        // call.
        PlayerData data = playerData.computeIfAbsent(uuid, ignored -> new PlayerData(System.currentTimeMillis()));
        data.setLastLogin(System.currentTimeMillis());
        data.incrementLoginCount();
        // With IP storage off, the previous IP is cleared rather than kept, so any stored address
        // is erased on the player's next login.
        if (storeLastIp) {
            data.setLastIP(ipAddress);
        } else {
            data.setLastIP(null);
        }
    }

    public void updateLastLogin(UUID uuid) {
        // Records a login with no IP, which also clears any stored IP.
        updateLastLogin(uuid, null, false);
    }

    public PlayerData getPlayerData(UUID uuid) {
        return playerData.get(uuid);
    }

    public void setPlayerData(UUID uuid, PlayerData data) {
        playerData.put(uuid, data);
    }

    public String getPlayerEmail(UUID uuid) {
        return playerEmails.get(uuid);
    }

    public void setPlayerEmail(UUID uuid, String email) {
        // A null or blank email removes the address and its verified flag together.
        if (email == null || email.isBlank()) {
            playerEmails.remove(uuid);
            emailVerified.remove(uuid);
        } else {
            // Setting a new address leaves the verified flag as it was; only setEmailVerified
            // changes it here.
            playerEmails.put(uuid, normalizeEmail(email));
        }
    }

    public void setEmailVerified(UUID uuid, boolean verified) {
        if (verified) {
            emailVerified.put(uuid, true);
        } else {
            emailVerified.remove(uuid);
        }
    }

    public boolean isEmailVerified(UUID uuid) {
        return emailVerified.getOrDefault(uuid, false);
    }

    /**
     * Scans every stored email; exceptUuid lets a player enter their own current address without
     * it counting as taken. A null email normalizes to null and matches nothing, so the result is
     * false.
     */
    public boolean isEmailInUse(String email, UUID exceptUuid) {
        String normalized = normalizeEmail(email);
        for (Map.Entry<UUID, String> entry : playerEmails.entrySet()) {
            if (!entry.getKey().equals(exceptUuid) && entry.getValue().equalsIgnoreCase(normalized)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the first match in map iteration order, or null if none; if two players share an
     * address, which UUID comes back is not defined.
     */
    public UUID getPlayerByEmail(String email) {
        String normalized = normalizeEmail(email);
        for (Map.Entry<UUID, String> entry : playerEmails.entrySet()) {
            if (entry.getValue().equalsIgnoreCase(normalized)) {
                return entry.getKey();
            }
        }
        return null;
    }

    public Map<UUID, String> getPlayerEmails() {
        return Collections.unmodifiableMap(playerEmails);
    }

    public void setPendingEmail(UUID uuid, String email, String code) {
        // Defaults: 15 * 60 * 1000 = 900,000 ms, which is 15 minutes, and at most five wrong
        // guesses.
        setPendingEmail(uuid, email, code, System.currentTimeMillis(), 15 * 60 * 1000L, 5);
    }

    public void setPendingEmail(UUID uuid, String email, String code,
                                long timestamp, long expiryMillis, int maxAttempts) {
        // Replaces any earlier pending email for this player, which also resets its attempt
        // counter; a null email or code makes the record constructor throw NullPointerException.
        pendingEmails.put(uuid, new PendingEmailData(normalizeEmail(email), code, timestamp, expiryMillis, maxAttempts));
    }

    public PendingEmailData getPendingEmailData(UUID uuid) {
        PendingEmailData data = pendingEmails.get(uuid);
        // Expired records are removed when read, so callers never see them and the map shrinks
        // without a separate cleanup task.
        if (data != null && data.isExpired()) {
            pendingEmails.remove(uuid, data);
            return null;
        }
        return data;
    }

    public String getPendingEmail(UUID uuid) {
        PendingEmailData data = getPendingEmailData(uuid);
        return data == null ? null : data.getEmail();
    }

    public String getPendingEmailCode(UUID uuid) {
        PendingEmailData data = getPendingEmailData(uuid);
        return data == null ? null : data.getCode();
    }

    public void removePendingEmail(UUID uuid) {
        pendingEmails.remove(uuid);
    }

    public void setRecoveryCode(UUID uuid, String code) {
        // Uses the player's stored email; if none is stored, the null reaches the
        // PendingRecoveryData constructor, which throws NullPointerException.
        setPendingRecovery(uuid, playerEmails.get(uuid), code, System.currentTimeMillis(), 15 * 60 * 1000L, 5);
    }

    public String getRecoveryCode(UUID uuid) {
        PendingRecoveryData data = getPendingRecovery(uuid);
        return data == null ? null : data.getCode();
    }

    public void removeRecoveryCode(UUID uuid) {
        pendingRecoveries.remove(uuid);
    }

    public void setPendingRecovery(UUID uuid, String email, String code,
                                   long timestamp, long expiryMillis, int maxAttempts) {
        pendingRecoveries.put(uuid, new PendingRecoveryData(normalizeEmail(email), code, timestamp, expiryMillis, maxAttempts));
    }

    public PendingRecoveryData getPendingRecovery(UUID uuid) {
        PendingRecoveryData data = pendingRecoveries.get(uuid);
        if (data != null && data.isExpired()) {
            pendingRecoveries.remove(uuid, data);
            return null;
        }
        return data;
    }

    /**
     * Covers registered players only, so statistics, emails or flags left for unregistered UUIDs
     * are skipped. A registered player without PlayerData gets a fresh one dated now rather than a
     * null field.
     */
    public PlayerSnapshot snapshot() {
        List<PlayerRecord> records = new ArrayList<>();
        for (Map.Entry<UUID, String> entry : registeredPlayers.entrySet()) {
            UUID uuid = entry.getKey();
            PlayerData data = playerData.get(uuid);
            PlayerData dataCopy = data == null ? new PlayerData(System.currentTimeMillis()) : data.copy();
            records.add(new PlayerRecord(uuid, entry.getValue(), dataCopy, playerEmails.get(uuid),
                    emailVerified.getOrDefault(uuid, false)));
        }
        return new PlayerSnapshot(records);
    }

    public static String normalizeEmail(String email) {
        return email == null ? null : email.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * Mutable per-player statistics shared between threads: the fields are volatile so updates are
     * visible, and the increment is synchronized because ++ is a read then a write, which volatile
     * alone does not make atomic.
     */
    public static class PlayerData {
        private final long registrationDate;
        private volatile long lastLogin;
        private volatile int loginCount;
        private volatile String lastIP;

        public PlayerData(long registrationDate) {
            // A new player starts with lastLogin equal to the registration time and zero logins.
            this(registrationDate, registrationDate, 0, null);
        }

        public PlayerData(long registrationDate, long lastLogin) {
            this(registrationDate, lastLogin, 0, null);
        }

        public PlayerData(long registrationDate, long lastLogin, int loginCount, String lastIP) {
            this.registrationDate = registrationDate;
            this.lastLogin = lastLogin;
            this.loginCount = loginCount;
            this.lastIP = lastIP;
        }

        public long getRegistrationDate() { return registrationDate; }
        public long getLastLogin() { return lastLogin; }
        public void setLastLogin(long lastLogin) { this.lastLogin = lastLogin; }
        public int getLoginCount() { return loginCount; }
        public synchronized void incrementLoginCount() { loginCount++; }
        public void setLoginCount(int loginCount) { this.loginCount = loginCount; }
        public String getLastIP() { return lastIP; }
        public void setLastIP(String lastIP) { this.lastIP = lastIP; }

        /**
         * Gives a point-in-time view that later changes to this object do not affect.
         */
        public PlayerData copy() {
            return new PlayerData(registrationDate, lastLogin, loginCount, lastIP);
        }
    }

    /**
     * A pending email change: the code stays valid for expiryMillis after timestamp and allows at
     * most maxAttempts wrong submissions.
     */
    public static class PendingEmailData {
        private final String email;
        private final String code;
        private final long timestamp;
        private final long expiryMillis;
        private final int maxAttempts;
        private int attempts;

        public PendingEmailData(String email, String code, long timestamp) {
            this(email, code, timestamp, 15 * 60 * 1000L, 5);
        }

        public PendingEmailData(String email, String code, long timestamp, long expiryMillis, int maxAttempts) {
            this.email = Objects.requireNonNull(email, "email");
            this.code = Objects.requireNonNull(code, "code");
            this.timestamp = timestamp;
            this.expiryMillis = expiryMillis;
            this.maxAttempts = maxAttempts;
        }

        public String getEmail() { return email; }
        public String getCode() { return code; }
        public long getTimestamp() { return timestamp; }

        public boolean isExpired() {
            // The comparison is strictly greater, so the code is still valid at exactly
            // expiryMillis elapsed: with timestamp 1,000,000 and expiry 900,000 it is valid at
            // 1,900,000 and expired at 1,900,001.
            return System.currentTimeMillis() - timestamp > expiryMillis;
        }

        /**
         * Only wrong guesses raise attempts. Once attempts reaches maxAttempts, every call returns
         * false, even with the correct code: with the default of 5, no submission can succeed
         * after five misses. The comparison ignores case, and a null submission counts as a miss.
         */
        public synchronized boolean matches(String submittedCode) {
            if (isExpired() || attempts >= maxAttempts) {
                return false;
            }
            boolean matches = code.equalsIgnoreCase(submittedCode);
            if (!matches) attempts++;
            return matches;
        }

        public synchronized boolean attemptsExceeded() {
            return attempts >= maxAttempts;
        }
    }

    /**
     * Follows the same expiry and attempt rules as PendingEmailData; the email is the one stored
     * when the recovery code was issued.
     */
    public static class PendingRecoveryData {
        private final String email;
        private final String code;
        private final long timestamp;
        private final long expiryMillis;
        private final int maxAttempts;
        private int attempts;

        public PendingRecoveryData(String email, String code, long timestamp,
                                   long expiryMillis, int maxAttempts) {
            this.email = Objects.requireNonNull(email, "email");
            this.code = Objects.requireNonNull(code, "code");
            this.timestamp = timestamp;
            this.expiryMillis = expiryMillis;
            this.maxAttempts = maxAttempts;
        }

        public String getEmail() { return email; }
        public String getCode() { return code; }
        public long getTimestamp() { return timestamp; }
        public boolean isExpired() { return System.currentTimeMillis() - timestamp > expiryMillis; }

        /**
         * Counts only misses and ignores case, as PendingEmailData.matches does.
         */
        public synchronized boolean matches(String submittedCode) {
            if (isExpired() || attempts >= maxAttempts) {
                return false;
            }
            boolean matches = code.equalsIgnoreCase(submittedCode);
            if (!matches) attempts++;
            return matches;
        }

        public synchronized boolean attemptsExceeded() {
            return attempts >= maxAttempts;
        }
    }

    public record PlayerSnapshot(List<PlayerRecord> records) {
    }

    /**
     * One registered player's state at snapshot time; emailVerified is false when no flag is
     * stored.
     */
    public record PlayerRecord(UUID uuid, String passwordHash, PlayerData data,
                               String email, boolean emailVerified) {
    }
}
