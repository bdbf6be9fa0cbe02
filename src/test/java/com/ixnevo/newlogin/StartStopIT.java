/*
 * Checks what the plug-in writes to its folder on start and stop: the default config, the players
 * file, the accounts saved on stop, and the migration of an older players file. The second test
 * writes an unversioned players file before the server starts. After stop it inspects the backup,
 * the rewritten players file and the corrected config.
 */
package com.ixnevo.newlogin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Loading the plug-in from plugins/, its files, and saving on stop. */
class StartStopIT {
    /**
     * offlineUuid gives the same name-based UUID that join assigns, so the test can find alice's
     * key in players.yml.
     */
    private static final String ALICE = org.bukkit.Server.offlineUuid("alice").toString();

    @TempDir
    Path dir;

    @Test
    void aFirstStartWritesTheFilesAndStopSavesTheAccounts() throws Exception {
        TestServer server = new TestServer(dir);
        // The default config sets 210000 iterations, and saved hashes begin with this count.
        assertTrue(server.read("config.yml").contains("pbkdf2-iterations: 210000"));
        assertTrue(Files.exists(server.file("players.yml")));
        server.send("join alice", "alice: /register secret1 secret1");
        server.stop();
        server.await("Disabling NewLogin", "INFO [NewLogin] NewLogin disabled.");
        // alice is saved under her UUID, with a password that starts with the iteration count and
        // a colon.
        assertTrue(server.read("players.yml").contains(ALICE + ":\n    password: 210000:"));
    }

    @Test
    void anOlderPlayersFileIsBackedUpStampedAndLoadedWithoutItsBadEntries() throws Exception {
        // players.yml must be in place before the plug-in starts.
        Files.createDirectories(dir.resolve("plugins/NewLogin"));
        // The file has three entries: alice with a mixed-case email, one key that is not a UUID,
        // and bob.
        String legacy = "players:\n  " + ALICE + ":\n    password: 1:AAAA:BBBB\n    email: Alice@Example.com\n"
                + "  not-a-uuid:\n    password: 1:AAAA:BBBB\n"
                + "  " + org.bukkit.Server.offlineUuid("bob") + ":\n    password: 1:AAAA:BBBB\n";
        Files.writeString(dir.resolve("plugins/NewLogin/players.yml"), legacy);
        // Both settings are out of range, so the plug-in corrects them on start.
        TestServer server = new TestServer(dir, "password.min-length", 0, "captcha.enabled", true);
        server.stop();
        // The key that is not a UUID is skipped, so 2 of the 3 entries load.
        assertTrue(server.output().contains("INFO [NewLogin] Loaded data for 2 players.\nWARNING [NewLogin] 1 player entries were skipped."));

        try (var files = Files.list(server.file(""))) {
            Path backup = files.filter(f -> f.getFileName().toString().startsWith("players-backup-")).findFirst().orElseThrow();
            // The backup is the file exactly as it was before migration.
            assertEquals(legacy, Files.readString(backup));
        }
        String players = server.read("players.yml");
        assertTrue(players.startsWith("schema-version: 2\n"), players);
        // Migration lowercases the email and marks it as verified.
        assertTrue(players.contains("email: alice@example.com\n    email-verified: true"), players);
        String config = server.read("config.yml");
        assertTrue(config.contains("min-length: 1") && config.contains("enabled: false"), config);
        // The correction is logged as well as written to config.yml.
        assertTrue(server.output().contains("password.min-length must be >= 1. Using 1."));
        assertTrue(server.output().contains("Captcha is not implemented in this release."));
    }
}
