package com.callazo.green.common.foundation.serialize;

import java.io.IOException;

/**
 * Named entries written to an archive.
 */
public interface DataOutputter {
    void writeEntry(String entryPath, byte[] data) throws IOException;

    void close() throws IOException;
}
