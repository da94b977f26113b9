package com.callazo.green.core.bacnet.discovery;

import java.io.PrintWriter;

/**
 * Writes what a device finder learns as lines of text: each device with its address, name and
 * state, and each change of the finder's phase; every line ends with the suffix given (" on net 5").
 */
public class ScanObserver implements DeviceFinder.Observer {
    private final String suffix;
    private final PrintWriter out;

    public ScanObserver(String suffix, PrintWriter out) {
        this.suffix = suffix;
        this.out = out;
    }

    public void changed(UIDeviceData data) {
        out.println("Device " + data.getNet() + ":" + data.getDevInstance()
                + (data.getDeviceName() == null ? "" : " (" + data.getDeviceName() + ")")
                + (data.isRouter() ? " router" : "") + " " + data.getCoreState() + suffix);
        out.flush();
    }

    public void phased(Phase oldPhase, Phase newPhase, DeviceFinder finder) {
        out.println("Phase " + oldPhase + " -> " + newPhase + suffix);
        out.flush();
    }
}
