package com.callazo.green.common.policy;

import com.callazo.green.common.CJProductDirectories;
import com.callazo.green.common.CJRuntimeException;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts short texts that one server of a hierarchy hands to another (the hierarchy's server
 * password, a fail-over login name), AES-GCM under a key of the installation's own. The key of a
 * KeyType is made once, at first use, in the properties directory below the base directory
 * (system.key for KeyType.SYSTEM); servers that talk to each other are given the same key file.
 * The text form is URL-safe Base64 of the random IV followed by the cipher text.
 */
public class PolicyUtils {
    private static final int IV_LENGTH = 12;

    /** The keys texts are encrypted under, each kept in its own file. */
    public enum KeyType {
        /** Shared by the servers of one hierarchy (system.key). */
        SYSTEM("system.key");

        private final String fileName;

        KeyType(String fileName) {
            this.fileName = fileName;
        }

        File getKeyFile() {
            return new File(CJProductDirectories.getPropertiesDir(), fileName);
        }
    }

    private PolicyUtils() {
    }

    /** Encrypts the text under the key of the type; null gives null. */
    public static String AESencrypt(String text, KeyType type) {
        if (text == null)
            return null;
        try {
            byte[] iv = new byte[IV_LENGTH];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, getKey(type), new GCMParameterSpec(128, iv));
            byte[] encrypted = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
            byte[] data = new byte[IV_LENGTH + encrypted.length];
            System.arraycopy(iv, 0, data, 0, IV_LENGTH);
            System.arraycopy(encrypted, 0, data, IV_LENGTH, encrypted.length);
            return Base64.getUrlEncoder().withoutPadding().encodeToString(data);
        } catch (GeneralSecurityException | IOException e) {
            throw new CJRuntimeException("Cannot encrypt with the " + type + " key", e);
        }
    }

    /** Decrypts under the SYSTEM key; see AESdecrypt(String, KeyType). */
    public static String AESdecrypt(String encrypted) {
        return AESdecrypt(encrypted, KeyType.SYSTEM);
    }

    /**
     * Decrypts a text made by AESencrypt under the key of the type. A text that was not made under
     * this key (another installation's key, damaged or no text) gives null.
     */
    public static String AESdecrypt(String encrypted, KeyType type) {
        if (encrypted == null)
            return null;
        try {
            byte[] data = Base64.getUrlDecoder().decode(encrypted.trim());
            if (data.length <= IV_LENGTH)
                return null;
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, getKey(type), new GCMParameterSpec(128, data, 0, IV_LENGTH));
            return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return null;
        } catch (IOException e) {
            throw new CJRuntimeException("Cannot read the " + type + " key", e);
        }
    }

    private static synchronized SecretKeySpec getKey(KeyType type) throws IOException {
        File keyFile = type.getKeyFile();
        byte[] key;
        if (keyFile.exists()) {
            key = Files.readAllBytes(keyFile.toPath());
        } else {
            key = new byte[16];
            new SecureRandom().nextBytes(key);
            File dir = keyFile.getParentFile();
            if (!dir.isDirectory() && !dir.mkdirs())
                throw new IOException("Cannot create directory " + dir);
            Files.write(keyFile.toPath(), key);
        }
        if (key.length != 16)
            throw new IOException("Key file " + keyFile + " is damaged");
        return new SecretKeySpec(key, "AES");
    }
}
