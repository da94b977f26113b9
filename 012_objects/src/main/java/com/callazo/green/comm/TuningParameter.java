package com.callazo.green.comm;

/**
 * A named timing value of a connection (milliseconds or seconds, as its name says), with the value
 * a connection uses unless it is set otherwise.
 */
public class TuningParameter {
    /** How long a synchronous request waits for its answer, in milliseconds. */
    public static final TuningParameter DOSYNC = new TuningParameter("dosync", 6000);
    /** The time to live asked for when registering as a foreign device with a BBMD, in seconds. */
    public static final TuningParameter BACNET_REGISTERFD_INTERVAL = new TuningParameter("bacnet_registerfd_interval", 300);

    private final String name;
    private final int value;

    public TuningParameter(String name, int value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public int getValue() {
        return value;
    }

    @Override
    public String toString() {
        return name + "=" + value;
    }
}
