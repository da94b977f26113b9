package com.callazo.green.core.main;

import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.database.CoreDatabaseServer;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

/**
 * One-time passphrases for privileged access (developer and support mode): the core shows a
 * random challenge, and only someone holding the maker's passphrase key can answer it.
 */
public class CoreOTP {
    private CoreOTP() {
    }

    /**
     * One challenge for one purpose ("developer" unless named), made while the core database is
     * open. This build holds no passphrase key, so it accepts no response.
     */
    public static class DatabaseHelper {
        private final String purpose;
        private final String challenge;
        private boolean closed;

        public DatabaseHelper() throws CoreDatabaseException {
            this("developer");
        }

        /**
         * @throws CoreDatabaseException when the core database is not open
         */
        public DatabaseHelper(String purpose) throws CoreDatabaseException {
            if (!CoreDatabaseServer.isDatabaseAvailable())
                throw new CoreDatabaseException("The core database is not available");
            this.purpose = purpose;
            SecureRandom random = new SecureRandom();
            StringBuilder text = new StringBuilder();
            for (int i = 0; i < 8; i++)
                text.append(Character.forDigit(random.nextInt(16), 16));
            challenge = text.toString().toUpperCase();
        }

        public String getPurpose() {
            return purpose;
        }

        /** The challenge key to show the user. */
        public String getChallenge() {
            return challenge;
        }

        /**
         * Whether the response answers the challenge. Answers are made with the maker's passphrase
         * key, which this build does not hold, so every response is refused.
         * @throws NoSuchAlgorithmException when the digest answers are checked with is missing
         */
        public boolean validateResponse(String response) throws NoSuchAlgorithmException {
            if (closed)
                throw new IllegalStateException("closed");
            return false;
        }

        public void close() {
            closed = true;
        }
    }
}
