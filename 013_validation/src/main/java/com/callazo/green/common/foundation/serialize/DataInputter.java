package com.callazo.green.common.foundation.serialize;

import java.io.IOException;
import java.util.List;

/**
 * Named entries read from an archive.
 */
public interface DataInputter {
    /**
     * Returns a fresh stream over the entry, or null when there is no entry of that path.
     */
    EntryInputStreamInfo getInputStream(String entryPath);

    /**
     * The paths of all entries, in archive order.
     */
    List<String> getEntryPaths();

    /**
     * True when some entries are stored ciphered. Inputters that read no ciphered entries keep
     * this answer.
     */
    default boolean hasEncryptedEntries() {
        return false;
    }

    void close() throws IOException;
}
