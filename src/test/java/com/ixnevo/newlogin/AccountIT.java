/*
 * Drives a TestServer over a temporary folder with typed join, quit, chat and command lines, and
 * checks the replies and log lines each one produces. A test that needs saved data restarts the
 * server on the same folder. The tests cover register validation and saving, lockouts by player
 * and by address, rehashing on a changed iteration count, and logout versus auto-login. They also
 * cover account deletion and PasswordHasher.verify on bad stored values, the last without a
 * server.
 */
package com.ixnevo.newlogin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** /register, /login, /logout and /unregister as players type them, and the password hashes. */
class AccountIT {
    @TempDir
    Path dir;

    @Test
    void registerSavesAHashThatStillLogsInAfterARestart() throws Exception {
        TestServer server = new TestServer(dir, "password.require-strong", true);
        server.send("join alice");
        // Follows RegisterCommand's order: the two passwords must match before the length and
        // strength rules are applied.
        server.expect("alice: /register Secret1 Secret2", "[alice] The passwords do not match.");
        server.expect("alice: /register Se1 Se1", "[alice] The password must have at least 6 characters.");
        server.expect("alice: /register secret1 secret1", "[alice] The password needs an upper-case letter");
        server.expect("alice: /register Secret1 Secret1", "[alice] You are registered and logged in.",
                "INFO [NewLogin] alice registered.");
        server.expect("alice: /register Secret1 Secret1", "[alice] You are already registered.");
        server.stop();
        String players = server.read("players.yml");
        // This test sets no iteration count, so 210000 is the default count stored as the hash
        // prefix.
        assertTrue(players.contains("password: 210000:"), players);
        assertFalse(players.contains("Secret1"), players);

        // A fresh server on the same folder must read alice back from players.yml for this login
        // to succeed.
        server = new TestServer(dir);
        server.send("join alice");
        server.expect("alice: /login Secret1", "[alice] You are logged in.", "INFO [NewLogin] alice logged in.");
        server.stop();
    }

    @Test
    void wrongPasswordsLockOutThePlayerAndThenTheAddress() throws Exception {
        // Only the address limit is set, to 3; alice and bob join without an address, so they
        // share one.
        TestServer server = new TestServer(dir, "security.ip-max-login-attempts", 3);
        server.send("join alice", "alice: /register secret1 secret1", "alice: /logout");
        server.send("join bob", "bob: /register bobpass bobpass", "bob: /logout");
        server.expect("alice: /login wrong", "[alice] Wrong password.",
                "WARNING [NewLogin] alice entered a wrong password.");
        server.expect("alice: /login wrong", "[alice] Wrong password.");
        server.expect("bob: /login wrong", "[bob] Wrong password.");
        // Three misses from the one address lock it out, although bob has missed only once.
        server.expect("bob: /login bobpass", "[bob] Too many failed logins from your address. Try again in ");
        // carol has her own address, untouched by the others' misses.
        server.send("join carol 10.0.0.9", "carol: /register carolpw carolpw", "carol: /logout");
        server.send("carol: /login wrong", "carol: /login wrong", "carol: /login wrong");
        // carol's three misses also bring her address to its limit of 3, but LoginCommand checks
        // the player lockout first, so the player message is the one shown.
        server.expect("carol: /login carolpw", "[carol] Too many failed logins. Try again in ");
        server.stop();
    }

    @Test
    void anOutdatedIterationCountIsRehashedAtLogin() throws Exception {
        TestServer server = new TestServer(dir, "password.pbkdf2-iterations", 100000);
        server.send("join alice", "alice: /register secret1 secret1");
        server.stop();
        assertTrue(server.read("players.yml").contains("password: 100000:"));

        // The raised count makes verify report needsRehash, and the successful login stores a new
        // hash with 120000.
        server = new TestServer(dir, "password.pbkdf2-iterations", 120000);
        server.send("join alice");
        server.expect("alice: /login secret1", "[alice] You are logged in.");
        server.stop();
        assertTrue(server.read("players.yml").contains("password: 120000:"));
    }

    @Test
    void logoutAsksForThePasswordAgain() throws Exception {
        // With auto-login on, the rejoin below would log alice in if /logout had left her session
        // in place.
        TestServer server = new TestServer(dir, "session.auto-login", true);
        server.send("join alice", "alice: /register secret1 secret1");
        server.expect("alice: /logout", "[alice] You are logged out.");
        server.expect("alice: hello", "[alice] You must log in first.");
        server.expect("alice: /logout", "[alice] You must log in first.");
        server.send("quit alice");
        server.expect("join alice", "[alice] Welcome!");
        server.stop();
        // The whole output must lack the auto-login message, not just the reply to the rejoin.
        assertFalse(server.output().contains("logged in automatically"));
    }

    @Test
    void unregisterDeletesTheAccount() throws Exception {
        TestServer server = new TestServer(dir);
        server.send("join alice", "alice: /register secret1 secret1", "join bob", "bob: /register bobpass bobpass");
        server.expect("alice: /unregister wrong", "[alice] Wrong password.");
        server.expect("alice: /unregister secret1", "[alice] Your account was deleted.");
        server.expect("alice: /login secret1", "[alice] You are not registered.");
        // Read before stop, so the deletion reached players.yml at once, and bob's record survived
        // it.
        String players = server.read("players.yml");
        assertFalse(players.contains(org.bukkit.Server.offlineUuid("alice").toString()), players);
        assertTrue(players.contains(org.bukkit.Server.offlineUuid("bob").toString()), players);
        server.stop();
        // The save on stop must not bring alice back.
        assertFalse(server.read("players.yml").contains(org.bukkit.Server.offlineUuid("alice").toString()));
    }

    @Test
    void storedHashesThatAreMissingOrMalformedAreNotValid() {
        String stored = PasswordHasher.hash("secret1", 100000);
        assertEquals(new PasswordHasher.VerificationResult(true, false), PasswordHasher.verify("secret1", stored, 100000));
        // Same password and hash but a different configured count: still valid, and flagged for
        // rehash.
        assertEquals(new PasswordHasher.VerificationResult(true, true), PasswordHasher.verify("secret1", stored, 120000));
        assertFalse(PasswordHasher.verify("secret2", stored, 100000).valid());
        // null, "" and "secret1" give the wrong number of parts. "x" fails parseInt. The empty
        // salt, the count of 0 and the non-Base64 % signs each end in an IllegalArgumentException.
        for (String bad : new String[] {null, "", "secret1", "x:AAAA:BBBB", "100000::BBBB", "0:AAAA:BBBB", "1:%%:BBBB"}) {
            assertFalse(PasswordHasher.verify("secret1", bad, 100000).valid(), bad);
        }
    }
}
