package com.callazo.green.core.bacnet.discovery;

import com.callazo.green.core.download.api.NetworkTaskId;
import com.callazo.green.core.ui.UserSession;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Finds the devices of one BACnet network and works on them (scans, uploads) in phases, telling
 * its observers of every device it learns about and of every change of phase, and its reporter of
 * the problems it meets. The work itself is done by the kind of finder (the protocol it speaks).
 */
public abstract class DeviceFinder {
    /** Is told what the finder learns. */
    public interface Observer {
        void changed(UIDeviceData data);

        void phased(Phase oldPhase, Phase newPhase, DeviceFinder finder);
    }

    /** Is told of the problems and messages of the finder. */
    public interface ProblemReporter {
        void report(DiscoveryProblem problem);

        void reportInfo(DiscoveryInfo info);
    }

    protected final List<Observer> observers = new CopyOnWriteArrayList<Observer>();
    private final NetworkKey networkKey;
    private volatile Phase phase = Phase.NORMAL;
    private volatile Long currentDeviceDbid;
    protected volatile ProblemReporter reporter;

    protected DeviceFinder(NetworkKey networkKey) {
        this.networkKey = networkKey;
    }

    /** The number of the network the finder works on. */
    public int getNet() {
        return networkKey.getNetwork();
    }

    public void registerObserver(Observer observer) {
        if (!observers.contains(observer))
            observers.add(observer);
    }

    public void unregisterObserver(Observer observer) {
        observers.remove(observer);
    }

    public void setReporter(ProblemReporter reporter) {
        this.reporter = reporter;
    }

    public Phase getCurrentPhase() {
        return phase;
    }

    /** Changes the phase and tells the observers. */
    protected void setPhase(Phase newPhase) {
        Phase old = phase;
        phase = newPhase;
        if (old != newPhase) {
            for (Observer observer : observers)
                observer.phased(old, newPhase, this);
        }
    }

    /** Changes the phase and tells the observers (as setPhase). */
    protected void setCurrentPhase(Phase newPhase) {
        setPhase(newPhase);
    }

    /**
     * Checks that the address names a device of this finder's network (any network for the
     * global finder, network -1).
     * @throws InvalidDeviceAddressException when it does not
     */
    protected void validateDeviceAddress(DeviceAddress address) throws InvalidDeviceAddressException {
        if (address == null)
            throw new InvalidDeviceAddressException("No device address given");
        if (getNet() != -1 && address.getNetwork() != getNet())
            throw new InvalidDeviceAddressException("Device " + address + " is not on network " + getNet());
        if (address.getInstance() < 0 || address.getInstance() > 0x3FFFFE)
            throw new InvalidDeviceAddressException("Device " + address + " has no valid device instance");
    }

    /** Checks every address of the list (DeviceAddress objects) as validateDeviceAddress does. */
    protected void validateDeviceAddresses(List addresses) throws InvalidDeviceAddressException {
        if (addresses == null)
            throw new InvalidDeviceAddressException("No device addresses given");
        for (Object address : addresses) {
            if (!(address instanceof DeviceAddress))
                throw new InvalidDeviceAddressException("Not a device address: " + address);
            validateDeviceAddress((DeviceAddress) address);
        }
    }

    /** The dbid of the device being worked on; null when none is. */
    public Long getCurrentDeviceDbid() {
        return currentDeviceDbid;
    }

    protected void setCurrentDeviceDbid(Long dbid) {
        currentDeviceDbid = dbid;
    }

    /** The network tasks the finder's work waits for. */
    public Set<NetworkTaskId> getPendingTasks() {
        return Collections.emptySet();
    }

    public int getTotalSteps() {
        return 0;
    }

    public int getCompletedSteps() {
        return 0;
    }

    /** How far the work is, 0 to 1 (1 with no work). */
    public double getFractionCompleted() {
        int total = getTotalSteps();
        return total == 0 ? 1.0 : Math.min(1.0, (double) getCompletedSteps() / total);
    }

    /** What the finder is doing, e.g. "Network 5: phase NORMAL, 0 of 0 steps". */
    public String getMessage() {
        return "Network " + getNet() + ": phase " + phase + ", " + getCompletedSteps() + " of " + getTotalSteps() + " steps";
    }

    /** Whether work is going on: steps are left or the finder is out of the normal phase. */
    public boolean isBusy() {
        return getCompletedSteps() < getTotalSteps() || phase != Phase.NORMAL;
    }

    /** Asks every device of the network to announce itself. */
    public abstract void sendBroadcast(UserSession session);

    /** Reads all the objects of the devices. */
    public abstract void deepScan(List addresses) throws InvalidDeviceAddressException;

    /** Uploads the devices' programs and parameters into the database. */
    public abstract void upload(List addresses, UserSession session) throws InvalidDeviceAddressException;

    /** Compares one device with the database (only the equipment of the dbid, when given). */
    public abstract void quickScan(DeviceAddress address, Long restrictToEquipment) throws InvalidDeviceAddressException;

    /** Stops the work the session started. */
    public abstract void cancel(UserSession session);
}
