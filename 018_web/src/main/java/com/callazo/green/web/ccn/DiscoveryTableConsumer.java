package com.callazo.green.web.ccn;

import com.callazo.green.core.data.CoreNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Follows the discovery of the tables of a CCN controller for a browser session (kept in the
 * session as CCN_DISCOVER_TABLE_CONSUMER): active from when a device is set up until the discovery
 * is cancelled or fails; the attempts it made are told by its attempt observer.
 */
public class DiscoveryTableConsumer {

    private final Locale locale;
    private CoreNode device;
    private volatile boolean active = false;
    private final List<String> attempts = new ArrayList<String>();

    public DiscoveryTableConsumer(Locale locale) {
        this.locale = locale;
    }

    public Locale getLocale() {
        return locale;
    }

    public synchronized void setupDevice(CoreNode controlDevice) {
        device = controlDevice;
        attempts.clear();
        active = true;
    }

    public boolean isActive() {
        return active;
    }

    public synchronized void operationHasBeenCanceled() {
        if (active) {
            attempts.add("Cancelled" + (device == null ? "" : " at " + device.getPath()));
        }
        active = false;
    }

    public synchronized void operationHasError(Throwable error) {
        attempts.add("Failed" + (device == null ? "" : " at " + device.getPath()) + ": " + error);
        active = false;
    }

    /**
     * @return what the discovery attempted, as its toString tells
     */
    public synchronized Object getAttemptObserver() {
        return String.join("\n", attempts);
    }
}
