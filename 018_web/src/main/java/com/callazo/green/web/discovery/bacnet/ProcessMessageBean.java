package com.callazo.green.web.discovery.bacnet;

import java.util.Date;

/**
 * A message of a discovery about a network, or one of its devices: the state it reports, when,
 * and its text.
 */
public class ProcessMessageBean {

    /** the dbid of a message about a network alone */
    public static final long NO_DEVICE = -1;

    private final int networkNumber;
    private final long dbid;
    private final UIState state;
    private final Date time;
    private final String message;

    public ProcessMessageBean(int networkNumber, UIState state, Date time, String message) {
        this(networkNumber, NO_DEVICE, state, time, message);
    }

    public ProcessMessageBean(int networkNumber, long dbid, UIState state, Date time, String message) {
        this.networkNumber = networkNumber;
        this.dbid = dbid;
        this.state = state;
        this.time = time;
        this.message = message;
    }

    public int getNetworkNumber() {
        return networkNumber;
    }

    public long getDbid() {
        return dbid;
    }

    public UIState getState() {
        return state;
    }

    public Date getTime() {
        return time;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return time + " " + networkNumber + (dbid == NO_DEVICE ? "" : "/" + dbid) + " " + state + ": " + message;
    }
}
