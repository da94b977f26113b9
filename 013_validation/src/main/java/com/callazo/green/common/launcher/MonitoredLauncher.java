package com.callazo.green.common.launcher;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Runs outside programs to their end: their output is pumped away while they run, so a program
 * that writes much does not block on a full pipe.
 */
public class MonitoredLauncher {
    private MonitoredLauncher() {
    }

    /**
     * Copies the process's standard output and error to the streams (null drops them) until the
     * process ends, and waits for its end.
     * @return the process's exit value
     * @throws InterruptedException when the wait is interrupted (the process is then destroyed)
     */
    public static int pumpProcessAndBlock(Process process, OutputStream out, OutputStream err) throws InterruptedException {
        try {
            process.getOutputStream().close();
        } catch (IOException e) {
            // the program reads no input
        }
        Thread outPump = pump(process.getInputStream(), out, "out");
        Thread errPump = pump(process.getErrorStream(), err, "err");
        try {
            int exit = process.waitFor();
            outPump.join();
            errPump.join();
            return exit;
        } catch (InterruptedException e) {
            process.destroy();
            throw e;
        }
    }

    private static Thread pump(InputStream in, OutputStream to, String name) {
        Thread thread = new Thread(() -> {
            byte[] buffer = new byte[4096];
            try (InputStream input = in) {
                for (int n = input.read(buffer); n != -1; n = input.read(buffer)) {
                    if (to != null)
                        to.write(buffer, 0, n);
                }
                if (to != null)
                    to.flush();
            } catch (IOException e) {
                // the process has gone; what it wrote last is lost
            }
        }, "MonitoredLauncher " + name);
        thread.setDaemon(true);
        thread.start();
        return thread;
    }
}
