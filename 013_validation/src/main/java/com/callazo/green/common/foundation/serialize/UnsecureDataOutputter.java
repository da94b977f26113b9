package com.callazo.green.common.foundation.serialize;

import java.io.IOException;

/**
 * A DataOutputterEx that ciphers nothing: every entry, ciphered or not, goes as it is to the
 * outputter it wraps. Closing it closes that outputter.
 */
public class UnsecureDataOutputter implements DataOutputterEx {
    private final DataOutputter dataOutputter;

    public UnsecureDataOutputter(DataOutputter dataOutputter) {
        this.dataOutputter = dataOutputter;
    }

    public void writeEntry(String entryPath, byte[] data) throws IOException {
        dataOutputter.writeEntry(entryPath, data);
    }

    public void cipherEntry(String entryPath, byte[] data) throws IOException {
        dataOutputter.writeEntry(entryPath, data);
    }

    public void close() throws IOException {
        dataOutputter.close();
    }
}
