/*
 * Exercises /email against GreenMail's in-process SMTP server, reading each mailed code back to
 * confirm addresses and recover passwords. start puts the mail settings first, then appends the
 * test's own pairs. TestServer writes the pairs in order, so a later pair for the same key wins.
 * mailedCode waits for the count-th message, checks its recipient and subject, and takes the code
 * from its body. count follows the order in which mails arrive during a test.
 */
package com.ixnevo.newlogin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;

import jakarta.mail.internet.MimeMessage;

import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.junit.jupiter.api.io.TempDir;

/** /email and the recovery through /resetpassword own, with the codes mailed to GreenMail. */
class EmailIT {
    /**
     * ServerSetupTest.SMTP listens on port 3025, the port that start writes into the config.
     */
    @RegisterExtension
    static GreenMailExtension greenMail = new GreenMailExtension(ServerSetupTest.SMTP);

    @TempDir
    Path dir;

    private TestServer start(Object... settings) throws Exception {
        // Both cooldowns are zero so that one test can request several codes without waiting.
        Object[] mail = {"email.enabled", true, "email.smtp.host", "127.0.0.1", "email.smtp.port", 3025,
                "email.smtp.tls", false, "email.player-cooldown-seconds", 0, "email.ip-cooldown-seconds", 0};
        Object[] all = new Object[mail.length + settings.length];
        System.arraycopy(mail, 0, all, 0, mail.length);
        // The test's pairs come after the defaults. For example,
        // start("email.ip-cooldown-seconds", 60) writes 0 and then 60, leaving 60.
        System.arraycopy(settings, 0, all, mail.length, settings.length);
        return new TestServer(dir, all);
    }

    // The code in the mail that arrives as the count-th, which must have the subject
    private String mailedCode(int count, String subject) throws Exception {
        // Blocks for up to 10 seconds until count mails have arrived in total.
        greenMail.waitForIncomingEmail(10000, count);
        MimeMessage mail = greenMail.getReceivedMessages()[count - 1];
        assertEquals("alice@example.com", mail.getAllRecipients()[0].toString());
        assertEquals(subject, mail.getSubject());
        // The code is the first run of uppercase letters and digits after "code is" in the body.
        Matcher code = Pattern.compile("code is ([A-Z0-9]+)").matcher(GreenMailUtil.getBody(mail));
        code.find();
        return code.group(1);
    }

    @Test
    void addAndConfirmAVerifiedAddress() throws Exception {
        TestServer server = start();
        server.send("join alice", "alice: /register secret1 secret1", "perm bob newlogin.admin.info", "join bob");
        server.expect("alice: /email add alice@example", "[alice] That is not an email address.");
        server.expect("alice: /email add Alice@Example.com", "[alice] A confirmation code was sent to al***@example.com.");
        String code = mailedCode(1, "Confirm your email");
        server.expect("alice: /email confirm WRONG1", "[alice] That code is not valid.");
        // The lowercased code is accepted, so codes are compared without regard to case.
        server.expect("alice: /email confirm " + code.toLowerCase(), "[alice] Your email address is verified.");
        server.send("bob: /register bobpass bobpass");
        // bob holds only the info node and sees the IP and email masked. The console, on the next
        // line, sees the email in full and lowercased.
        server.expect("bob: /newlogin info alice", "[bob] Last IP: 127.0.x.x", "[bob] Email: al***@example.com");
        server.expect("newlogin info alice", "Email: \u00a7falice@example.com");
        // An address verified by one account is refused to another.
        server.expect("bob: /email add alice@example.com", "[bob] That email address is already in use.");
        server.expect("alice: /email remove", "[alice] Your email address was removed.");
        server.stop();
    }

    @Test
    void recoverAForgottenPasswordWithTheMailedCode() throws Exception {
        TestServer server = start();
        server.send("join alice", "alice: /register secret1 secret1", "alice: /email add alice@example.com");
        // mailedCode runs before send, so the confirm line is typed with the real code. Quitting
        // and rejoining then ends alice's session.
        server.send("alice: /email confirm " + mailedCode(1, "Confirm your email"), "quit alice");
        server.send("join alice");
        // Recovery takes only the verified address of the account.
        server.expect("alice: /email recover bob@example.com",
                "[alice] That is not the verified email address of your account.");
        server.expect("alice: /email recover alice@example.com", "[alice] A recovery code was sent to al***@example.com.");
        // This is the second mail of the test, because the confirmation code was the first.
        String code = mailedCode(2, "Password recovery");
        // own, the code and a repeated new password set a new password without the old one.
        server.expect("alice: /resetpassword own " + code + " newpass1 newpass1", "[alice] Your password was changed.");
        server.expect("alice: /login secret1", "[alice] Wrong password.");
        server.expect("alice: /login newpass1", "[alice] You are logged in.");
        server.stop();
    }

    @Test
    void wrongCodesUseUpTheAttempts() throws Exception {
        // With 2 attempts, the second wrong code uses them up, and even the right code is refused
        // afterwards.
        TestServer server = start("email.max-code-attempts", 2);
        server.send("join alice", "alice: /register secret1 secret1", "alice: /email add alice@example.com");
        String code = mailedCode(1, "Confirm your email");
        server.expect("alice: /email confirm WRONG1", "[alice] That code is not valid.");
        server.expect("alice: /email confirm WRONG2", "[alice] Too many wrong codes.");
        server.expect("alice: /email confirm " + code, "[alice] That code is not valid.");
        server.stop();
    }

    @Test
    void aSecondCodeWaitsForTheCooldownOfThePlayerOrTheAddress() throws Exception {
        TestServer server = start("email.ip-cooldown-seconds", 60);
        server.send("join alice", "alice: /register secret1 secret1", "join bob", "bob: /register bobpass bobpass");
        server.expect("alice: /email add alice@example.com", "[alice] A confirmation code was sent");
        // Neither join gives an address, so both players share one. alice's request starts that
        // address's 60-second cooldown, and bob must wait although the player cooldown is 0.
        server.expect("bob: /email add bob@example.com", "[bob] Please wait 60 seconds");
        server.stop();
    }

    @Test
    void aFailedSendIsToldToThePlayer() throws Exception {
        // The send to port 1 is expected to fail, and the 1000 ms connection timeout bounds how
        // long that takes.
        TestServer server = start("email.smtp.port", 1, "email.smtp.connection-timeout-ms", 1000);
        server.send("join alice", "alice: /register secret1 secret1");
        // The masked warning is logged before the player is told.
        server.expect("alice: /email add alice@example.com", "WARNING [NewLogin] Could not send email to al***@example.com",
                "[alice] The email could not be sent.");
        server.stop();
    }

    @Test
    void emailIsOffUnlessEnabledWithAHost() throws Exception {
        // Only enabled is set here, without the SMTP settings that start adds, and the system
        // reports itself disabled.
        TestServer server = new TestServer(dir, "email.enabled", true);
        server.send("join alice");
        server.expect("alice: /email", "[alice] The email system is disabled.");
        server.stop();
    }
}
