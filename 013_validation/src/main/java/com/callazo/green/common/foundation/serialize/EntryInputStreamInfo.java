package com.callazo.green.common.foundation.serialize;

import java.io.InputStream;

/**
 * One entry read from a DataInputter: a stream over its bytes and its size in bytes.
 */
public class EntryInputStreamInfo {
    public InputStream inputStream;
    public int size;

    public EntryInputStreamInfo(InputStream inputStream, int size) {
        this.inputStream = inputStream;
        this.size = size;
    }
}
