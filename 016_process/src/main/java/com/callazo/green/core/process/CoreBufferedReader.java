package com.callazo.green.core.process;

import java.io.BufferedReader;
import java.io.Reader;

/**
 * A process's standard input, read a line at a time. On a terminal a line discipline does the
 * reading (editing, echo, history); elsewhere lines end at '\n' and a '\r' before it is dropped.
 * readLine returns "(eof)" once input has ended.
 */
public class CoreBufferedReader extends CoreReader {
    /** The text readLine returns when input has ended. */
    public static final String EOF = "(eof)";

    /**
     * The lines typed at a terminal, kept in a ring. historyIndex is the slot the next line goes
     * in; that slot is always null, which marks where the ring starts and ends. selectedIndex is
     * the entry the up and down keys move from.
     */
    public static class HistoryBuffer {
        public String[] commandHistory;
        public int historyIndex;
        public int selectedIndex;

        public HistoryBuffer(int size) {
            commandHistory = new String[size];
        }
    }

    private CoreLineDiscipline lineDiscipline;
    /** The rest of the last line the discipline gave, for character reads; null when used up. */
    private String cooked;
    private int cookedPos;
    private boolean ended;

    /** An input that is empty. */
    public CoreBufferedReader() {
        super(null, "(empty)");
    }

    public CoreBufferedReader(Reader in, String name) {
        super(in instanceof BufferedReader || in instanceof CoreReader ? in : new BufferedReader(in), name);
    }

    /** Makes this input a terminal: lines are read through the discipline. */
    public void setLineDiscipline(CoreLineDiscipline lineDiscipline) {
        this.lineDiscipline = lineDiscipline;
    }

    public CoreLineDiscipline getLineDiscipline() {
        return lineDiscipline;
    }

    /** Whether this input is a terminal a person types at. */
    public boolean isTerminal() {
        return lineDiscipline != null;
    }

    public String readLine() {
        return readLine(null);
    }

    /**
     * @param history where a terminal records the line and finds earlier ones; null for none
     */
    public String readLine(HistoryBuffer history) {
        if (lineDiscipline != null && cooked == null)
            return lineDiscipline.readLine(history);
        StringBuilder line = new StringBuilder();
        while (true) {
            int ch = read();
            if (ch == -1) {
                if (line.length() == 0)
                    return EOF;
                break;
            }
            if (ch == '\n')
                break;
            line.append((char) ch);
        }
        if (line.length() > 0 && line.charAt(line.length() - 1) == '\r')
            line.setLength(line.length() - 1);
        return line.toString();
    }

    @Override
    public int read() {
        if (lineDiscipline == null)
            return super.read();
        if (cooked == null) {
            if (ended)
                return -1;
            String line = lineDiscipline.readLine();
            if (line.equals(EOF)) {
                ended = true;
                return -1;
            }
            cooked = line + "\n";
            cookedPos = 0;
        }
        char ch = cooked.charAt(cookedPos++);
        if (cookedPos >= cooked.length())
            cooked = null;
        return ch;
    }

    @Override
    public int read(char[] buf, int off, int len) {
        if (lineDiscipline == null)
            return super.read(buf, off, len);
        if (len == 0)
            return 0;
        int ch = read();
        if (ch == -1)
            return -1;
        buf[off] = (char) ch;
        int n = 1;
        while (n < len && cooked != null)
            buf[off + n++] = (char) read();
        return n;
    }
}
