package com.callazo.green.common.foundation.serialize;

import java.io.IOException;
import java.util.zip.ZipOutputStream;

/**
 * Writes a signed zip with no ciphered entries. The entries and their signatures are the same as
 * SecureSignedZipStreamDataOutputter writes, so SecureSignedZipStreamDataInputter verifies them.
 */
public class SignedZipStreamDataOutputter implements DataOutputter {
    private final SecureSignedZipStreamDataOutputter signer;

    public SignedZipStreamDataOutputter(ZipOutputStream zipOutputStream) {
        signer = new SecureSignedZipStreamDataOutputter(zipOutputStream);
    }

    public void writeEntry(String entryPath, byte[] data) throws IOException {
        signer.writeEntry(entryPath, data);
    }

    /**
     * Writes the signatures and closes the zip stream.
     */
    public void close() throws IOException {
        signer.close();
    }
}
