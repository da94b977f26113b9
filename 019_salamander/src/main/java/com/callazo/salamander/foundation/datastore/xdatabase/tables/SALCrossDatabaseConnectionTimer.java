package com.callazo.salamander.foundation.datastore.xdatabase.tables;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Closes the connection of an idle library database. Every use calls touch(); when no use came
 * for the idle time, the database is closed, and SALCrossDatabase reconnects on its next use.
 */
public class SALCrossDatabaseConnectionTimer {
    /** Idle time before the connection is closed: 30 minutes. */
    public static final long IDLE_MILLIS = 30L * 60L * 1000L;

    private final SALCrossDatabase database;
    private Timer timer;
    private TimerTask pending;

    public SALCrossDatabaseConnectionTimer(SALCrossDatabase database) {
        this.database = database;
    }

    /** Starts the idle time again. */
    public synchronized void touch() {
        if (timer == null)
            timer = new Timer("SALCrossDatabase idle timer", true);
        if (pending != null)
            pending.cancel();
        pending = new TimerTask() {
            public void run() {
                if (database.isConnected())
                    database.closeDatabase();
            }
        };
        timer.schedule(pending, IDLE_MILLIS);
    }

    public synchronized void cancel() {
        if (timer != null)
            timer.cancel();
        timer = null;
        pending = null;
    }
}
