package com.callazo.green.core.process;

import java.io.IOException;
import java.io.Reader;

/**
 * Reads a command line a character at a time, with characters that can be pushed back and a
 * column count for messages: column is the number of characters read and not pushed back.
 */
public class CorePushbackReader extends Reader {
    private final Reader in;
    private final int[] pushed;
    private int pushedCount;
    public int column;

    /**
     * @param size how many characters can be pushed back at once
     */
    public CorePushbackReader(Reader in, int size) {
        this.in = in;
        this.pushed = new int[size];
    }

    @Override
    public int read() {
        int ch;
        if (pushedCount > 0)
            ch = pushed[--pushedCount];
        else {
            try {
                ch = in.read();
            } catch (IOException e) {
                ch = -1;
            }
        }
        if (ch != -1)
            column++;
        return ch;
    }

    /**
     * Pushes a character back so the next read returns it. Pushing back the end of input (-1)
     * does nothing: the next read finds the end again.
     */
    public void unread(int ch) {
        if (ch == -1)
            return;
        if (pushedCount == pushed.length)
            throw new IllegalStateException("pushback buffer full");
        pushed[pushedCount++] = ch;
        column--;
    }

    /** The next character without reading it; -1 at the end. */
    public int peek() {
        int ch = read();
        unread(ch);
        return ch;
    }

    @Override
    public int read(char[] buf, int off, int len) {
        int n = 0;
        while (n < len) {
            int ch = read();
            if (ch == -1)
                break;
            buf[off + n++] = (char) ch;
        }
        return n == 0 && len > 0 ? -1 : n;
    }

    @Override
    public void close() {
        try {
            in.close();
        } catch (IOException e) {
            // a string or file reader has nothing left to release
        }
    }
}
