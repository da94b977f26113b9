/*
 * Buffers every zip entry in memory, sets the signature entry aside, and checks the buffered
 * entries against it once before the constructor returns. parseSignatureList confirms the list's
 * seal and turns the list into a path-to-signature map. verify then recomputes each entry's
 * signature and compares. Later reads are served from the buffered bytes.
 */
package com.callazo.green.common.foundation.serialize;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Reads a zip written by SecureSignedZipStreamDataOutputter. The constructor reads and keeps every
 * entry, so the zip stream may be closed right after, and checks the signatures, reporting to the
 * interaction: noSignaturesFound when the signature entry is absent, signatureMismatch for every
 * entry that is unsigned, altered, missing or repeated, and for the signature entry itself when its
 * seal fails.
 */
public class SecureSignedZipStreamDataInputter implements DataInputter {
    private final ZipInputStream zipInputStream;
    private final Map<String, byte[]> entries = new LinkedHashMap<String, byte[]>();

    public SecureSignedZipStreamDataInputter(ZipInputStream zipInputStream, SignedZipStreamInputterInteraction interaction) throws IOException {
        this.zipInputStream = zipInputStream;
        byte[] signatureList = null;
        List<String> repeatedEntries = new ArrayList<String>();
        ZipEntry zipEntry;
        while ((zipEntry = zipInputStream.getNextEntry()) != null) {
            if (zipEntry.isDirectory())
                continue;
            byte[] data = DataIOUtility.readFully(zipInputStream);
            String entryPath = zipEntry.getName();
            if (SecureSignedZipStreamDataOutputter.SIGNATURE_ENTRY.equals(entryPath)) {
                // A second signature entry is recorded as repeated, and its later copy is the one
                // checked.
                if (signatureList != null)
                    repeatedEntries.add(entryPath);
                signatureList = data;
            } else if (entries.put(entryPath, data) != null) {
                repeatedEntries.add(entryPath);
            }
        }
        verify(signatureList, repeatedEntries, interaction);
    }

    private void verify(byte[] signatureList, List<String> repeatedEntries, SignedZipStreamInputterInteraction interaction) throws IOException {
        if (signatureList == null) {
            interaction.noSignaturesFound();
            return;
        }
        Map<String, String> signatures = parseSignatureList(new String(signatureList, StandardCharsets.UTF_8));
        // A malformed or unsealed list is reported once, for the signature entry, and no entry is
        // checked against it.
        if (signatures == null) {
            interaction.signatureMismatch(SecureSignedZipStreamDataOutputter.SIGNATURE_ENTRY);
            return;
        }
        // A path stored three times is listed, and so reported, twice.
        for (String entryPath : repeatedEntries)
            interaction.signatureMismatch(entryPath);
        for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
            String expected = signatures.get(entry.getKey());
            // Repeated paths were already reported above, so they are not reported again here.
            if (repeatedEntries.contains(entry.getKey()))
                continue;
            if (expected == null || !expected.equals(SecureSignedZipStreamDataOutputter.signEntry(entry.getKey(), entry.getValue())))
                interaction.signatureMismatch(entry.getKey());
        }
        // Paths the list signs but the zip lacks are reported as well.
        for (String signedPath : signatures.keySet()) {
            if (!entries.containsKey(signedPath))
                interaction.signatureMismatch(signedPath);
        }
    }

    /**
     * Returns path to signature, or null when the list is malformed or its seal does not match.
     */
    private static Map<String, String> parseSignatureList(String list) throws IOException {
        if (!list.endsWith("\n"))
            return null;
        // Finds the start of the last line, the seal. For "ab x\n= cd\n" the search from index 8
        // finds the newline at 4, so sealStart is 5, body is "ab x\n" and seal is "cd". A list of
        // only a seal line gives -1 + 1 = 0 and an empty body.
        int sealStart = list.lastIndexOf('\n', list.length() - 2) + 1;
        if (!list.startsWith(SecureSignedZipStreamDataOutputter.SEAL_PREFIX, sealStart))
            return null;
        String body = list.substring(0, sealStart);
        String seal = list.substring(sealStart + SecureSignedZipStreamDataOutputter.SEAL_PREFIX.length(), list.length() - 1);
        if (!seal.equals(SecureSignedZipStreamDataOutputter.sign(body.getBytes(StandardCharsets.UTF_8))))
            return null;
        Map<String, String> signatures = new LinkedHashMap<String, String>();
        for (String line : body.split("\n")) {
            if (line.length() == 0)
                continue;
            int space = line.indexOf(' ');
            if (space <= 0)
                return null;
            // The signature is the text before the first space and the path is the text after it,
            // so paths may hold spaces. A path listed twice keeps its last signature.
            signatures.put(line.substring(space + 1), line.substring(0, space));
        }
        return signatures;
    }

    public EntryInputStreamInfo getInputStream(String entryPath) {
        // Lookup is by exact path: unlike the compressed archive inputters, backslashes are not
        // turned into slashes.
        byte[] data = entries.get(entryPath);
        if (data == null)
            return null;
        return new EntryInputStreamInfo(new ByteArrayInputStream(data), data.length);
    }

    public List<String> getEntryPaths() {
        return Collections.unmodifiableList(new ArrayList<String>(entries.keySet()));
    }

    public void close() throws IOException {
        // This closes the stream the caller passed to the constructor.
        zipInputStream.close();
    }
}
