package com.callazo.green.common;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

/**
 * Changes to the machine the server runs on.
 */
public class CJSystem {
    private static volatile Calendar exitTime;
    private static volatile long setAt;
    private static boolean hookAdded;

    private CJSystem() {
    }

    /**
     * Sets the machine's clock to the given date and time when the server exits (so the running
     * server never sees its clock jump). The time that passes until the exit is added. The clock is
     * set with the system's "date" command, and only where the product's setting
     * callazo.green.setsystemclock is "true" (the server must then run with the right to set the
     * clock); otherwise nothing is changed.
     * @throws CJException when setting the clock is not allowed by the setting
     */
    public static synchronized void setDateAndTimeOnSystemExit(Calendar time) throws CJException {
        if (!"true".equalsIgnoreCase(CJProduct.getProperty("callazo.green.setsystemclock")))
            throw new CJException("Setting the system clock is not enabled (callazo.green.setsystemclock)");
        exitTime = (Calendar) time.clone();
        setAt = System.nanoTime();
        if (!hookAdded) {
            hookAdded = true;
            Runtime.getRuntime().addShutdownHook(new Thread(CJSystem::setClock, "set system clock"));
        }
    }

    private static void setClock() {
        Calendar time = exitTime;
        if (time == null)
            return;
        long seconds = (time.getTimeInMillis() + TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - setAt)) / 1000;
        try {
            Process p = new ProcessBuilder("date", "-s", "@" + seconds).redirectErrorStream(true).start();
            if (p.waitFor() != 0)
                CJProduct.logFault("Setting the system clock failed (exit " + p.exitValue() + ")");
        } catch (java.io.IOException | InterruptedException e) {
            CJProduct.logFault("Cannot set the system clock", e);
        }
    }
}
