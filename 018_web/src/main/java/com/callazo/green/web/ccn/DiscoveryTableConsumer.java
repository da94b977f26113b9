package com.callazo.green.web.ccn;

import com.callazo.green.comm.ccn.CcnAddress;
import com.callazo.green.comm.ccn.DiscoveryObserver;
import com.callazo.green.comm.ccn.SystemLimitsCheckResult;
import com.callazo.green.core.data.CoreNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Follows the discovery of the tables of a CCN controller for a browser session (kept in the
 * session as CCN_DISCOVER_TABLE_CONSUMER): active from when a device is set up until the discovery
 * is cancelled or fails; the attempts it made are told by its attempt observer.
 */
public class DiscoveryTableConsumer implements DiscoveryObserver {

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

    // the table discovery tells it how it goes (TableDiscovery.discover)

    public void start() {
    }

    public synchronized void attempt(Object status) {
        attempts.add("Trying " + status);
    }

    public synchronized void update(Object changedSubject) {
        attempts.add("Found " + changedSubject);
    }

    public synchronized void updateOnApplyChanges(String msg, Object changedSubject) {
        attempts.add(msg);
    }

    public synchronized void failed(Object address, String message) {
        attempts.add("Failed " + address + ": " + message);
    }

    public void complete() {
        active = false;
    }

    public synchronized void notifyUser(String msg, Object[] args, boolean isKey) {
        attempts.add(msg);
    }

    public synchronized void notifyOfReachingLimit(CcnAddress address, SystemLimitsCheckResult result) {
        attempts.add(address + ": " + result);
    }

    public void reportProgress(int total, int complete) {
    }

    public DiscoveryObserver startTableDiscovery(Object device) {
        return null;
    }

    public void skipBus(int busNumber) {
    }

    public void skipElement(int busNumber, int elementNumber) {
    }

    public void skippedDevice(Object address) {
    }

    public int getEntireBus() {
        return -1;
    }

    public int[] getDeviceAddress() {
        return new int[]{-1, -1};
    }

    public boolean hasCancelled() {
        return !active;
    }

    /**
     * @return what the discovery attempted, as its toString tells
     */
    public synchronized Object getAttemptObserver() {
        return String.join("\n", attempts);
    }
}
