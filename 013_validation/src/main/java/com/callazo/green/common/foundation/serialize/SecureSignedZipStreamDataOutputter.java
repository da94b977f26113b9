package com.callazo.green.common.foundation.serialize;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Writes entries to a zip and signs them. Each entry gets an HMAC-SHA256 over its path and bytes;
 * on close the list of these, one "hex path" line per entry, is written as the last entry,
 * SIGNATURE_ENTRY, ending with a "= hex" line that seals the list itself. The key is this
 * project's own, so only zips written by this class (or with the same key) verify.
 */
public class SecureSignedZipStreamDataOutputter implements DataOutputterEx {
    /**
     * Reserved entry holding the signatures; readers hide it from the entries they return.
     */
    public static final String SIGNATURE_ENTRY = "zip-signatures.sha256";
    static final String SEAL_PREFIX = "= ";

    private static final byte[] SIGNING_KEY = "com.callazo.parts/signed-zip/v1".getBytes(StandardCharsets.UTF_8);

    private final ZipOutputStream zipOutputStream;
    private final Map<String, String> signatures = new LinkedHashMap<String, String>();
    private boolean closed;

    public SecureSignedZipStreamDataOutputter(ZipOutputStream zipOutputStream) {
        this.zipOutputStream = zipOutputStream;
    }

    public void writeEntry(String entryPath, byte[] data) throws IOException {
        if (closed)
            throw new IOException("outputter is closed");
        if (SIGNATURE_ENTRY.equals(entryPath) || entryPath.indexOf('\n') >= 0 || entryPath.indexOf('\r') >= 0)
            throw new IOException("illegal entry path: " + entryPath);
        if (signatures.containsKey(entryPath))
            throw new IOException("duplicate entry: " + entryPath);
        zipOutputStream.putNextEntry(new ZipEntry(entryPath));
        zipOutputStream.write(data);
        zipOutputStream.closeEntry();
        signatures.put(entryPath, signEntry(entryPath, data));
    }

    /**
     * Ciphered entries need the program's cipher key, which is not part of this build: the entry
     * is refused (nothing is written), so a file that needs ciphered entries cannot be saved.
     */
    public void cipherEntry(String entryPath, byte[] data) throws IOException {
        throw new IOException("No cipher key is available to cipher " + entryPath);
    }

    /**
     * Writes the signature entry and closes the zip stream. A second call does nothing.
     */
    public void close() throws IOException {
        if (closed)
            return;
        closed = true;
        try {
            zipOutputStream.putNextEntry(new ZipEntry(SIGNATURE_ENTRY));
            zipOutputStream.write(createSignatureList(signatures).getBytes(StandardCharsets.UTF_8));
            zipOutputStream.closeEntry();
        } finally {
            zipOutputStream.close();
        }
    }

    static String createSignatureList(Map<String, String> signatures) throws IOException {
        StringBuilder list = new StringBuilder();
        for (Map.Entry<String, String> signature : signatures.entrySet())
            list.append(signature.getValue()).append(' ').append(signature.getKey()).append('\n');
        String body = list.toString();
        return body + SEAL_PREFIX + sign(body.getBytes(StandardCharsets.UTF_8)) + '\n';
    }

    static String signEntry(String entryPath, byte[] data) throws IOException {
        byte[] path = entryPath.getBytes(StandardCharsets.UTF_8);
        byte[] message = new byte[path.length + 1 + data.length];
        System.arraycopy(path, 0, message, 0, path.length);
        System.arraycopy(data, 0, message, path.length + 1, data.length);
        return sign(message);
    }

    static String sign(byte[] message) throws IOException {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(SIGNING_KEY, "HmacSHA256"));
            byte[] digest = mac.doFinal(message);
            StringBuilder hex = new StringBuilder();
            for (byte b : digest)
                hex.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
            return hex.toString();
        } catch (GeneralSecurityException e) {
            throw new IOException("signing failed: " + e.getMessage(), e);
        }
    }
}
