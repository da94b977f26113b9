package com.callazo.green.core.process;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Writer;

/**
 * A process's standard output or error. A terminal (TTY) gets "\r\n" line ends and every write at
 * once; the console (the server's own System.out) is flushed but never closed.
 */
public class CoreWriter extends PrintWriter {
    public enum Type {
        /** the server's console */
        CONSOLE,
        /** a terminal, such as a telnet connection */
        TTY,
        /** a file or a pipe between commands */
        PIPE,
        /** text that ends up in a web page */
        HTML,
        /** plain text written to a stream of a program of its own, such as a command's test start */
        TEXT
    }

    private final String name;
    private final Type type;

    /** Writes through the platform's default character set. */
    public CoreWriter(OutputStream out, String name, Type type) {
        this(new OutputStreamWriter(out), name, type);
    }

    public CoreWriter(Writer out, String name, Type type) {
        super(out, true);
        this.name = name;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public Type getType() {
        return type;
    }

    @Override
    public void println() {
        if (type == Type.TTY) {
            write("\r\n");
            flush();
        } else
            super.println();
    }

    @Override
    public void write(int c) {
        super.write(c);
        if (type == Type.TTY)
            flush();
    }

    @Override
    public void write(char[] buf, int off, int len) {
        super.write(buf, off, len);
        if (type == Type.TTY)
            flush();
    }

    @Override
    public void write(String s, int off, int len) {
        super.write(s, off, len);
        if (type == Type.TTY)
            flush();
    }

    @Override
    public void close() {
        if (type == Type.CONSOLE)
            flush();
        else
            super.close();
    }

    @Override
    public String toString() {
        return "CoreWriter[" + name + "," + type + "]";
    }
}
