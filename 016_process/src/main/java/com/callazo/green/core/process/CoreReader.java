package com.callazo.green.core.process;

import java.io.IOException;
import java.io.Reader;

/**
 * A process's character input. Reads never throw: a read error counts as the end of input
 * (-1).
 */
public class CoreReader extends Reader {
    protected Reader in;
    private final String name;

    public CoreReader(Reader in, String name) {
        this.in = in;
        this.name = name;
    }

    /** The name of the source (a file, pipe or terminal), for messages. */
    public String getName() {
        return name;
    }

    @Override
    public int read() {
        try {
            return in == null ? -1 : in.read();
        } catch (IOException e) {
            return -1;
        }
    }

    @Override
    public int read(char[] buf, int off, int len) {
        try {
            return in == null ? -1 : in.read(buf, off, len);
        } catch (IOException e) {
            return -1;
        }
    }

    @Override
    public void close() {
        try {
            if (in != null)
                in.close();
        } catch (IOException e) {
            // nothing more can be done with a source that fails to close
        }
    }

    @Override
    public String toString() {
        return "CoreReader[" + name + "]";
    }
}
