/*
 * Checks how the plug-in reacts to players joining and quitting, and to what they try before
 * logging in: effects, visibility, the login spawn, cancelled actions, the login timeout and
 * automatic login. Tests type join, quit, tp, damage and hunger lines, then await what the server
 * prints about effects, visibility, teleports and cancellations. The order of awaited texts also
 * fixes the order in which the plug-in applies effects and visibility changes. Checks on output()
 * after stop cover the whole run, so they prove a text was never printed.
 */
package com.ixnevo.newlogin;

import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Joining, quitting and what is blocked before login, as the server's events reach the plug-in. */
class PlayerListenerIT {
    @TempDir
    Path dir;

    @Test
    void joinHidesAndBlindsUntilLogin() throws Exception {
        // Both protections are switched on, so each join is checked for invisibility and blindness
        // together.
        TestServer server = new TestServer(dir, "login-protection.invisibility", true, "login-protection.blindness", true);
        server.send("join alice", "alice: /register secret1 secret1");
        // bob, who is not registered, is made invisible, hidden from the logged-in alice, and then
        // blinded, in that order.
        server.expect("join bob", "[bob] Welcome! Register with /register", "bob gets effect INVISIBILITY",
                "bob is hidden from alice", "bob gets effect BLINDNESS");
        // Two players still waiting to log in are hidden from each other in both directions.
        server.expect("join carol", "carol is hidden from bob", "bob is hidden from carol");
        // Registering lifts both effects and shows bob to alice before the success message.
        server.expect("bob: /register bobpass bobpass", "bob loses effect INVISIBILITY", "bob is shown to alice",
                "bob loses effect BLINDNESS", "[bob] You are registered and logged in.");
        // carol never logged in, so bob must still not see her.
        assertFalse(server.output().contains("carol is shown to bob"));
        // Quitting clears the state: a rejoining player is asked again, and nobody stays hidden.
        server.expect("quit bob", "bob left the game");
        server.expect("join bob", "[bob] Welcome!", "bob gets effect INVISIBILITY");
        server.expect("quit carol", "carol loses effect INVISIBILITY", "carol is shown to alice", "carol left the game");
        // Stopping lifts the effects of whoever is still waiting to log in.
        server.stop();
        // Texts after stop are awaited from the mark that the last expect left.
        server.await("Disabling NewLogin", "bob loses effect INVISIBILITY", "bob loses effect BLINDNESS");
    }

    @Test
    void theLoginSpawnHoldsPlayersUntilTheyLogIn() throws Exception {
        TestServer server = new TestServer(dir);
        // alice is op so that she may use setspawn, and the tp first moves her to 10 70 10, which
        // becomes the login spawn.
        server.send("op alice", "join alice", "alice: /register secret1 secret1", "tp alice 10 70 10");
        server.expect("alice: /newlogin setspawn", "[alice] Login spawn set.");
        // bob logs out and rejoins, so he is again waiting to log in. The awaited teleport then
        // takes him to the login spawn, not to 3 64 3.
        server.send("join bob", "bob: /register bobpass bobpass", "bob: /logout", "quit bob", "join bob", "tp bob 3 64 3");
        server.await("bob teleported to world 10.0 70.0 10.0");
        // Logging in returns bob to 0 64 0, the position every join starts at.
        server.expect("bob: /login bobpass", "bob teleported to world 0.0 64.0 0.0");
        server.stop();
    }

    @Test
    void onlyAllowedCommandsChatDamageAndHungerPassBeforeLogin() throws Exception {
        TestServer server = new TestServer(dir);
        server.send("op alice", "join alice");
        // Before login even an op's /newlogin is blocked.
        server.expect("alice: /newlogin help", "[alice] You must log in first.");
        server.expect("alice: hello", "[alice] You must log in first.");
        server.expect("damage alice 4", "alice: damage cancelled");
        server.expect("hunger alice 5", "alice: hunger cancelled");
        server.expect("alice: /register secret1 secret1", "[alice] You are registered and logged in.");
        server.expect("alice: /newlogin help", "[alice] /newlogin reload");
        server.expect("alice: hello", "[alice] <alice> hello");
        server.expect("damage alice 4", "alice takes 4 damage");
        server.expect("hunger alice 5", "alice's food level is now 5");
        server.stop();
        // Every command typed reached a registered command, so none was answered as unknown.
        assertFalse(server.output().contains("Unknown command"));
    }

    @Test
    void playersWhoDoNotLogInAreKickedAfterTheTimeout() throws Exception {
        // With a one-second timeout, alice never registers and is kicked, while bob registers in
        // time and is not.
        TestServer server = new TestServer(dir, "session.login-timeout", 1);
        server.send("join alice", "join bob", "bob: /register bobpass bobpass");
        server.await("alice was kicked: You did not log in in time.", "alice left the game");
        server.stop();
        assertFalse(server.output().contains("bob was kicked"));
    }

    @Test
    void autoLoginNeedsTheSameAddressAndNoLogout() throws Exception {
        TestServer server = new TestServer(dir, "session.auto-login", true);
        server.send("join alice 10.0.0.1", "alice: /register secret1 secret1", "quit alice");
        // Rejoining from the same address without having logged out logs alice in without a
        // password.
        server.expect("join alice 10.0.0.1", "[alice] Welcome back! You were logged in automatically.");
        server.send("quit alice");
        server.expect("join alice 10.0.0.2", "[alice] Welcome! Register");
        server.send("alice: /login secret1", "alice: /logout", "quit alice");
        server.expect("join alice 10.0.0.2", "[alice] Welcome! Register");
        server.stop();
    }
}
