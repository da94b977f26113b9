package com.callazo.green.common.foundation.serialize;

import java.io.IOException;

/**
 * A DataOutputter that can also write an entry in ciphered form. Whether the entry is really
 * ciphered is up to the outputter: an unsecure one writes it as it is.
 */
public interface DataOutputterEx extends DataOutputter {
    void cipherEntry(String entryPath, byte[] data) throws IOException;
}
