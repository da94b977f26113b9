package com.callazo.logicbuilder.foundation.serialize;

/**
 * Reads and writes control programs as byte buffers (for the clipboard and for hosts that keep
 * programs in memory).
 */
public interface BufferSerializer {
    /** True when the buffer is a zip archive of entries. */
    boolean serializesToZipBuffer();

    boolean canSerializeOutToBuffer();
}
