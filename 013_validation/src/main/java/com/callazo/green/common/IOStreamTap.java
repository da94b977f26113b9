package com.callazo.green.common;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.Writer;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Copies everything written to System.out to extra writers (for example a log file) while it still
 * reaches the original stream. getInstance installs the tap on first use; destroy puts the original
 * System.out back and closes the writers.
 */
public class IOStreamTap {
    private static IOStreamTap instance;

    private final PrintStream originalOut;
    private final PrintStream tappedOut;
    private final List<Writer> outTaps = new CopyOnWriteArrayList<Writer>();
    private final Charset charset = Charset.defaultCharset();
    private final CharsetDecoder decoder = charset.newDecoder()
            .onMalformedInput(CodingErrorAction.REPLACE)
            .onUnmappableCharacter(CodingErrorAction.REPLACE);
    /** Bytes of a character split between two writes. */
    private byte[] pending = new byte[0];

    private IOStreamTap() {
        originalOut = System.out;
        tappedOut = new PrintStream(new TapStream(), true, charset);
        System.setOut(tappedOut);
    }

    public static synchronized IOStreamTap getInstance() {
        if (instance == null)
            instance = new IOStreamTap();
        return instance;
    }

    /** From now on everything printed to System.out is also written, and flushed, to the writer. */
    public void addOutTap(Writer writer) {
        outTaps.add(writer);
    }

    /**
     * Removes the tap: System.out is the original stream again (unless someone replaced it since)
     * and the writers are closed. The next getInstance installs a new tap.
     */
    public void destroy() {
        synchronized (IOStreamTap.class) {
            tappedOut.flush();
            if (System.out == tappedOut)
                System.setOut(originalOut);
            for (Writer writer : outTaps)
                CJFileUtils.closeQuiet(writer);
            outTaps.clear();
            if (instance == this)
                instance = null;
        }
    }

    private synchronized void copyToTaps(byte[] b, int off, int len) {
        if (outTaps.isEmpty())
            return;
        ByteBuffer in = ByteBuffer.allocate(pending.length + len);
        in.put(pending).put(b, off, len).flip();
        CharBuffer out = CharBuffer.allocate(in.remaining() + 1);
        decoder.decode(in, out, false);
        pending = new byte[in.remaining()];
        in.get(pending);
        out.flip();
        String text = out.toString();
        for (Writer writer : outTaps) {
            try {
                writer.write(text);
                writer.flush();
            } catch (IOException e) {
                // A broken tap must not break System.out; drop it.
                outTaps.remove(writer);
                CJFileUtils.closeQuiet(writer);
            }
        }
    }

    private class TapStream extends OutputStream {
        @Override
        public void write(int b) {
            write(new byte[]{(byte) b}, 0, 1);
        }

        @Override
        public void write(byte[] b, int off, int len) {
            originalOut.write(b, off, len);
            copyToTaps(b, off, len);
        }

        @Override
        public void flush() {
            originalOut.flush();
        }
    }
}
