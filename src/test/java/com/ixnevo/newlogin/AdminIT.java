/*
 * Drives the packaged plug-in through typed console lines to check password changes, admin resets,
 * the permission-gated /newlogin subcommands and tab completion. Each test starts a server in its
 * own empty temporary folder and stops it at the end, so no account carries over from one test to
 * another. Awaited texts are matched as substrings, each after the previous match, and that mark
 * persists across expect calls. The order of expected texts is therefore part of every assertion,
 * and a message can be checked by its start alone.
 */
package com.ixnevo.newlogin;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** /changepassword, /resetpassword, /newlogin and their tab completion. */
class AdminIT {
    /**
     * JUnit supplies a new empty folder for each test, so every server starts without another
     * test's players.yml or config.yml.
     */
    @TempDir
    Path dir;

    @Test
    void changePasswordNeedsTheOldOneAndAMatchingConfirmation() throws Exception {
        TestServer server = new TestServer(dir);
        server.send("join alice", "alice: /register secret1 secret1");
        // Both new passwords agree here, so the refusal can only come from the wrong current
        // password.
        server.expect("alice: /changepassword wrong newpass1 newpass1", "[alice] Wrong password.");
        server.expect("alice: /changepassword secret1 newpass1 newpass2", "[alice] The passwords do not match.");
        // The second text is a log line, so the change is both told to alice and logged, in that
        // order.
        server.expect("alice: /changepassword secret1 newpass1 newpass1", "[alice] Your password was changed.",
                "INFO [NewLogin] alice changed their own password.");
        server.send("alice: /logout");
        // Logging out and trying the old password shows that the stored password changed, not only
        // the message.
        server.expect("alice: /login secret1", "[alice] Wrong password.");
        server.expect("alice: /login newpass1", "[alice] You are logged in.");
        server.stop();
    }

    @Test
    void resetPasswordLogsAnOnlineTargetOut() throws Exception {
        TestServer server = new TestServer(dir);
        server.send("join alice", "alice: /register secret1 secret1", "join bob", "bob: /register bobpass bobpass");
        server.expect("resetpassword nobody newpass1", "No registered player nobody was found.");
        // bob is registered but was granted nothing, so he is refused. The console, whose sender
        // answers true to every permission, may reset.
        server.expect("bob: /resetpassword alice newpass1", "[bob] You do not have permission to do that.");
        server.expect("resetpassword alice newpass1", "The password of alice was reset.");
        // alice was online during the reset, and her next chat is blocked. This shows the reset
        // ended her session.
        server.expect("alice: hello", "[alice] You must log in first.");
        server.expect("alice: /login secret1", "[alice] Wrong password.");
        server.expect("alice: /login newpass1", "[alice] You are logged in.");
        server.stop();
    }

    @Test
    void eachAdminSubcommandRunsBehindItsOwnNode() throws Exception {
        TestServer server = new TestServer(dir);
        // alice holds only the list node, so list works while stats is refused. Each subcommand
        // checks its own node.
        server.send("join alice", "alice: /register secret1 secret1", "perm alice newlogin.admin.list");
        server.expect("alice: /newlogin list", "[alice] Registered players: 1", "[alice] - alice");
        server.expect("alice: /newlogin stats", "[alice] You do not have permission to do that.", "[alice] /newlogin help");
        server.expect("newlogin stats", "Registered in memory: \u00a7f1", "Logged-in online: \u00a7f1/1",
                "Email initialized: \u00a7ffalse");
        server.expect("newlogin forcelogout alice", "Forced logout for \u00a7falice");
        server.expect("alice: hello", "[alice] You must log in first.");
        // bob never joined or registered in this test.
        server.expect("newlogin forcelogin bob", "No registered player bob was found.");
        server.expect("newlogin forcelogin alice", "Forced login for \u00a7falice");
        // The console sees the full address, unlike the masked 127.0.x.x that a player with only
        // the info node gets in EmailIT.
        server.expect("newlogin info alice", "Logged in: \u00a7ftrue", "Last IP: \u00a7f127.0.0.1");
        // Only the prefix is matched, because the backup file name goes on past it.
        server.expect("newlogin backup", "Backup created: players-backup-");
        // setspawn takes the sender's position, so the console is refused.
        server.expect("newlogin setspawn", "Only players can use this command.");
        server.expect("newlogin reload", "Configuration reloaded.");
        server.expect("newlogin", "/newlogin reload");
        server.stop();
        // This runs after stop and lists the plug-in folder itself, since file("") resolves to
        // plugins/NewLogin/.
        try (var files = Files.list(server.file(""))) {
            assertTrue(files.anyMatch(f -> f.getFileName().toString().startsWith("players-backup-")));
        }
    }

    @Test
    void tabCompletionOffersSubcommandsAndOnlinePlayers() throws Exception {
        TestServer server = new TestServer(dir);
        // Making alice op before she joins gives her every permission, so she is offered admin
        // subcommands and player names.
        server.send("op alice", "join alice", "join bob", "alice: /register secret1 secret1");
        // The trailing space leaves an empty last argument, because tabComplete splits with limit
        // -1.
        server.expect("tab alice /newlogin ", "[reload, info, list, stats, forcelogin, forcelogout, setspawn, backup, help]");
        server.expect("tab alice /newlogin info ", "[alice, bob]");
        server.expect("tab alice /newlogin list ", "[]");
        // After own, an admin also gets the online names, while bob, without permission, sees only
        // own.
        server.expect("tab alice /resetpassword ", "[own, alice, bob]");
        server.expect("tab bob /resetpassword ", "[own]");
        server.expect("tab bob /email ", "[add, confirm, remove, recover]");
        server.expect("tab bob /login ", "[]");
        server.stop();
    }
}
