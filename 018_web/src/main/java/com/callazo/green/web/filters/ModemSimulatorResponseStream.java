/*
 * Wraps a servlet output stream and passes every byte through one at a time so the output can be
 * throttled and timed. A lock and counter shared by all instances pause the writing thread for 8
 * ms after each batch, whose size comes from ModemSimulatorFilter.speed. When that filter's debug
 * level is positive, close prints the elapsed time and rate.
 */
package com.callazo.green.web.filters;

import java.io.IOException;
import java.util.Date;

import javax.servlet.ServletOutputStream;

public class ModemSimulatorResponseStream extends ServletOutputStream {

    /**
     * Construct a servlet output stream associated with the specified Response.
     *
     * @param out The output stream to be wrapped
     */
    public ModemSimulatorResponseStream(ServletOutputStream out, String name) {

        super();

        output = out;
        this.name = name;
    }

    long start;
    int totalBytes = 0;
    protected String name;

    /**
     * The wrapped output stream to which we should write data.
     */
    protected ServletOutputStream output = null;

    boolean open = true;

    public void close() throws IOException {
        if (open) {
            if ((ModemSimulatorFilter.debug > 0) && (!name.startsWith("/_common/servlet/lvl5/treeupdate"))) {
                // The rate is bits per millisecond, which equals kilobits per second. For example,
                // 10,000 bytes in 400 ms gives 80000 / 400 = 200 Kbps. A zero duration is raised
                // to 1 ms so the division cannot fail.
                long time = new Date().getTime() - start;
                if (time == 0) time = 1;
                int speed = (int) ((totalBytes * 8) / time);
                System.out.println(time + " millisecs to write " + totalBytes + " bytes at " + speed + " Kbps for " + name);
            }

            output.close();
            // The open flag makes repeated close calls close the wrapped stream only once.
            open = false;
        }
    }

    public void flush() throws IOException {

        output.flush();

    }

    public void write(int b) throws IOException {
        // Timing starts at the first byte written, not when the stream is constructed.
        if (totalBytes == 0)
            start = new Date().getTime();
        output.write(b);
        totalBytes++;
        byteWritten();
    }

    public void write(byte[] b) throws IOException {
        write(b, 0, b.length);
    }

    public void write(byte[] b, int off, int len) throws IOException {
        if (len == 0) return;
        // Each byte of the array goes through write(int), so it is counted and throttled on its
        // own.
        for (int i = 0; i < len; i++)
            write(b[off + i]);
    }

    private static int byteCount = 0;
    private static Object synchronizeMe = new Object();

    // Pause briefly after every batch of bytes to throttle the overall output rate
    private static void byteWritten() {
        synchronized (synchronizeMe) {
            // The counter is static, so bytes from all concurrent responses add up and the limit
            // applies to their combined output. With speed 100, a sleep follows about every 101
            // bytes.
            if (byteCount > ModemSimulatorFilter.speed) {
                try {
                    Thread.sleep(8);
                }
                catch (InterruptedException e) {
                    // do nothing
                }
                byteCount = 0;
            }

            byteCount++;
        }
    }


}
