package com.ixnevo.newlogin;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * PBKDF2-HMAC-SHA256 hashes with a random salt each, stored as "iterations:salt:hash" with the
 * salt and hash in Base64, so a hash keeps the iteration count it was made with.
 */
public final class PasswordHasher {
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final int SALT_BYTES = 16;
    private static final int HASH_BITS = 256;

    private PasswordHasher() {
    }

    public static String hash(String password, int iterations) {
        byte[] salt = new byte[SALT_BYTES];
        RANDOM.nextBytes(salt);
        Base64.Encoder encoder = Base64.getEncoder();
        return iterations + ":" + encoder.encodeToString(salt) + ":"
                + encoder.encodeToString(derive(password, salt, iterations));
    }

    /**
     * A null or malformed stored value is simply not valid; needsRehash tells that the stored
     * iteration count differs from the configured one.
     */
    public static VerificationResult verify(String password, String stored, int iterations) {
        String[] parts = stored == null ? new String[0] : stored.split(":");
        if (password == null || parts.length != 3) {
            return new VerificationResult(false, false);
        }
        try {
            int storedIterations = Integer.parseInt(parts[0]);
            byte[] salt = Base64.getDecoder().decode(parts[1]);
            byte[] expected = Base64.getDecoder().decode(parts[2]);
            // MessageDigest.isEqual takes the same time wherever the first difference lies.
            boolean valid = MessageDigest.isEqual(expected, derive(password, salt, storedIterations));
            return new VerificationResult(valid, storedIterations != iterations);
        } catch (IllegalArgumentException e) {
            // Bad numbers, bad Base64, an empty salt or a count below 1
            return new VerificationResult(false, false);
        }
    }

    private static byte[] derive(String password, byte[] salt, int iterations) {
        PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, iterations, HASH_BITS);
        try {
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("PBKDF2WithHmacSHA256 is not available", e);
        } finally {
            spec.clearPassword();
        }
    }

    public record VerificationResult(boolean valid, boolean needsRehash) {
    }
}
