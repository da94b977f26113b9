package com.callazo.green.core.process;

import java.io.Writer;

/**
 * A pipe inside the server: what one thread writes, another reads a character at a time. read
 * waits for text and returns -1 once the pipe is closed and all text has been read.
 */
public class CorePipedWriter extends Writer {
    private final StringBuilder buffer = new StringBuilder();
    private boolean closed;

    @Override
    public void write(char[] chars, int off, int len) {
        synchronized (buffer) {
            if (closed)
                throw new IllegalStateException("pipe closed");
            buffer.append(chars, off, len);
            buffer.notifyAll();
        }
    }

    @Override
    public void flush() {
    }

    /** Ends the pipe: the reader gets the rest of the text, then -1. */
    @Override
    public void close() {
        synchronized (buffer) {
            closed = true;
            buffer.notifyAll();
        }
    }

    /** The next character written, waiting for it; -1 when the pipe is closed and empty. */
    public int read() {
        synchronized (buffer) {
            while (buffer.length() == 0 && !closed) {
                try {
                    buffer.wait();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return -1;
                }
            }
            if (buffer.length() == 0)
                return -1;
            char ch = buffer.charAt(0);
            buffer.deleteCharAt(0);
            return ch;
        }
    }
}
