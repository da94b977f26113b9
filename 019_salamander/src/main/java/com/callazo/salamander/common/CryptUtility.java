package com.callazo.salamander.common;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts and decrypts the library database's own data (the access-control passwords) with AES in
 * GCM mode. The key is the SHA-256 of the key string the caller passes; an encrypted stream is a
 * random 12-byte nonce followed by the cipher text and its tag, so data that this class did not
 * encrypt with the same key string fails to decrypt.
 */
public class CryptUtility {

    private static final int NONCE_LENGTH = 12;
    private static final int TAG_BITS = 128;
    private static final SecureRandom RANDOM = new SecureRandom();

    private CryptUtility() {
    }

    public static InputStream encryptStream(InputStream clearStream, String key) throws IOException, GeneralSecurityException {
        byte[] nonce = new byte[NONCE_LENGTH];
        RANDOM.nextBytes(nonce);
        byte[] cipherText = cipher(Cipher.ENCRYPT_MODE, key, nonce).doFinal(StringUtility.getBytesFromInputStream(clearStream));
        byte[] out = new byte[NONCE_LENGTH + cipherText.length];
        System.arraycopy(nonce, 0, out, 0, NONCE_LENGTH);
        System.arraycopy(cipherText, 0, out, NONCE_LENGTH, cipherText.length);
        return new ByteArrayInputStream(out);
    }

    /** Throws GeneralSecurityException when the data was not encrypted with this key string. */
    public static InputStream decryptStream(InputStream encryptedStream, String key) throws IOException, GeneralSecurityException {
        byte[] in = StringUtility.getBytesFromInputStream(encryptedStream);
        if (in.length < NONCE_LENGTH + TAG_BITS / 8)
            throw new GeneralSecurityException("Encrypted data too short: " + in.length + " bytes");
        byte[] nonce = new byte[NONCE_LENGTH];
        System.arraycopy(in, 0, nonce, 0, NONCE_LENGTH);
        return new ByteArrayInputStream(cipher(Cipher.DECRYPT_MODE, key, nonce).doFinal(in, NONCE_LENGTH, in.length - NONCE_LENGTH));
    }

    private static Cipher cipher(int mode, String key, byte[] nonce) throws GeneralSecurityException {
        byte[] keyBytes = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode, new SecretKeySpec(keyBytes, "AES"), new GCMParameterSpec(TAG_BITS, nonce));
        return cipher;
    }
}
