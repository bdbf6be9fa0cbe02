/*
 * Generates eight-character codes, records each as pending in the PlayerManager with its expiry
 * and attempt limit, starts both cooldowns, and only then queues the SMTP send. The caller's
 * thread therefore never waits on the mail server. reload builds the mail Session from the current
 * config, so a config change has no effect here until reload runs again. A null session is what
 * isInitialized reports, and EmailCommand checks it before any subcommand. A failed send is
 * reported back through the server scheduler.
 */
package com.ixnevo.newlogin;

import com.ixnevo.newlogin.config.ConfigManager;

import jakarta.mail.Authenticator;
import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.PasswordAuthentication;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

import java.security.SecureRandom;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.bukkit.entity.Player;

/**
 * Mails confirmation and recovery codes over SMTP on its own single thread, keeping the pending
 * codes in the PlayerManager and the per-player and per-address cooldowns between mails here.
 * Nothing is sent unless email.enabled is true and an SMTP host is set.
 */
public class EmailManager {
    private static final SecureRandom RANDOM = new SecureRandom();
    /**
     * 36 symbols drawn uniformly by SecureRandom, so an eight-character code has 36^8, about 2.8
     * trillion, possible values.
     */
    private static final String CODE_CHARACTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
    private static final int CODE_LENGTH = 8;

    private final NewLogin plugin;
    /**
     * Epoch milliseconds from which each player may be mailed again; an entry is only overwritten
     * by the next send, not removed.
     */
    private final Map<UUID, Long> playerCooldowns = new ConcurrentHashMap<>();
    /**
     * The same kind of deadline, keyed by the address string from LoginManager.getAddress, so
     * players sharing an address share this wait.
     */
    private final Map<String, Long> ipCooldowns = new ConcurrentHashMap<>();
    /**
     * One worker thread: mails go out one at a time in the order they were queued, and a slow SMTP
     * server delays later mails rather than the caller.
     */
    private final ExecutorService mailThread = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "NewLogin-Email");
        // Jakarta Mail finds its providers through the context class loader, and the shaded ones
        // are only visible to the plugin's own.
        thread.setContextClassLoader(EmailManager.class.getClassLoader());
        return thread;
    });
    /**
     * Null while mail is off; volatile so a reload is seen by the next isInitialized or send on
     * any thread.
     */
    private volatile Session session;

    public EmailManager(NewLogin plugin) {
        this.plugin = plugin;
        reload();
    }

    public void reload() {
        ConfigManager config = plugin.getConfigManager();
        // Either the switch being off or a blank host leaves session null, which drops any earlier
        // session so isInitialized turns false.
        if (!config.isEmailSystemEnabled() || config.getSmtpHost().isBlank()) {
            session = null;
            return;
        }
        Properties properties = new Properties();
        properties.put("mail.smtp.host", config.getSmtpHost());
        // Every value is stored as a String, since Properties.getProperty returns null for entries
        // that are not Strings.
        properties.put("mail.smtp.port", String.valueOf(config.getSmtpPort()));
        properties.put("mail.smtp.starttls.enable", String.valueOf(config.isSmtpTlsEnabled()));
        properties.put("mail.smtp.connectiontimeout", String.valueOf(config.getSmtpConnectionTimeoutMillis()));
        properties.put("mail.smtp.timeout", String.valueOf(config.getSmtpReadTimeoutMillis()));

        Authenticator authenticator = null;
        String username = config.getSmtpUsername();
        // Authentication is turned on only with a non-blank username; the password is read here,
        // so a changed password needs another reload.
        if (!username.isBlank()) {
            String password = config.getSmtpPassword();
            properties.put("mail.smtp.auth", "true");
            authenticator = new Authenticator() {
                @Override
                protected PasswordAuthentication getPasswordAuthentication() {
                    return new PasswordAuthentication(username, password);
                }
            };
        }
        session = Session.getInstance(properties, authenticator);
    }

    public boolean isInitialized() {
        return session != null;
    }

    /**
     * Seconds until both the player and the address may be sent another code, rounded up so a
     * running cooldown never reads 0.
     */
    public int getRemainingCooldown(UUID uuid, String ip) {
        long until = Math.max(playerCooldowns.getOrDefault(uuid, 0L), ipCooldowns.getOrDefault(ip, 0L));
        // The +999 rounds up: 1,500 ms left gives (1500 + 999) / 1000 = 2 s, and 1 ms left gives
        // 1. With no entries the deadline is 0, far in the past, and the outer max clamps the
        // negative result to 0.
        return (int) Math.max(0, (until - System.currentTimeMillis() + 999) / 1000L);
    }

    public void sendConfirmationCode(Player player, String email) {
        ConfigManager config = plugin.getConfigManager();
        String code = generateCode();
        // The code is recorded before the mail is queued, so it is pending even if the send later
        // fails.
        plugin.getPlayerManager().setPendingEmail(player.getUniqueId(), email, code, System.currentTimeMillis(),
                config.getEmailConfirmationExpirySeconds() * 1000L, config.getEmailMaxCodeAttempts());
        send(player, email, config.getEmailSubjectConfirmation(),
                "Your confirmation code is " + code + ". Enter it with /email confirm " + code);
    }

    public void sendRecoveryCode(Player player, String email) {
        ConfigManager config = plugin.getConfigManager();
        String code = generateCode();
        plugin.getPlayerManager().setPendingRecovery(player.getUniqueId(), email, code, System.currentTimeMillis(),
                config.getEmailRecoveryExpirySeconds() * 1000L, config.getEmailMaxCodeAttempts());
        send(player, email, config.getEmailSubjectRecovery(), "Your password recovery code is " + code
                + ". Enter it with /resetpassword own " + code + " <new_password> <confirm_password>");
    }

    private void send(Player player, String to, String subject, String text) {
        ConfigManager config = plugin.getConfigManager();
        long now = System.currentTimeMillis();
        // Both cooldowns start before the send is attempted, so a failed mail still makes the
        // player and the address wait.
        playerCooldowns.put(player.getUniqueId(), now + config.getEmailPlayerCooldownSeconds() * 1000L);
        ipCooldowns.put(plugin.getLoginManager().getAddress(player), now + config.getEmailIpCooldownSeconds() * 1000L);

        // The session and sender are read now, on the calling thread, so a reload while this mail
        // waits in the queue does not change how it is sent.
        Session current = session;
        String from = config.getEmailFrom();
        mailThread.execute(() -> {
            try {
                MimeMessage message = new MimeMessage(current);
                message.setFrom(new InternetAddress(from));
                message.setRecipient(Message.RecipientType.TO, new InternetAddress(to));
                message.setSubject(subject);
                message.setText(text);
                Transport.send(message);
            } catch (MessagingException e) {
                // Back on the main thread, where the player and the logger may be used.
                plugin.getServer().getScheduler().runTask(plugin, () -> {
                    // Only the masked address reaches the log.
                    plugin.getLogger().warning("Could not send email to " + maskEmail(to) + ": " + e.getMessage());
                    player.sendMessage(plugin.getConfigManager().getMessage("email-send-failed"));
                });
            }
        });
    }

    private String generateCode() {
        StringBuilder code = new StringBuilder(CODE_LENGTH);
        for (int i = 0; i < CODE_LENGTH; i++) {
            code.append(CODE_CHARACTERS.charAt(RANDOM.nextInt(CODE_CHARACTERS.length())));
        }
        return code.toString();
    }

    /**
     * Keeps up to two leading characters and the domain, so "john@example.com" shows as
     * "jo***@example.com".
     */
    public String maskEmail(String email) {
        int at = email == null ? -1 : email.indexOf('@');
        if (at < 1) {
            return "***";
        }
        return email.substring(0, Math.min(2, at - 1)) + "***" + email.substring(at);
    }

    /**
     * Lets a mail that is being sent finish, for at most the SMTP timeouts, and sends no more.
     */
    public void shutdown() {
        mailThread.shutdown();
        try {
            // The wait is the connect timeout plus the read timeout, so 10,000 + 10,000 ms gives
            // 20 s. An interrupt ends the wait early and is passed on by setting the flag again.
            mailThread.awaitTermination(plugin.getConfigManager().getSmtpConnectionTimeoutMillis()
                    + plugin.getConfigManager().getSmtpReadTimeoutMillis(), TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
