package com.callazo.green.core.bacnet.discovery;

import com.callazo.green.common.CJException;
import com.callazo.green.core.data.CoreNetwork;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The device finders of the server's BACnet networks, one per network number, and the observers
 * that are told about every finder's work.
 */
public class BACnetDiscoveryManager {
    private static final Map<Integer, DeviceFinder> finders = new ConcurrentHashMap<Integer, DeviceFinder>();
    private static final List<DeviceFinder.Observer> globalListeners = new CopyOnWriteArrayList<DeviceFinder.Observer>();

    private BACnetDiscoveryManager() {
    }

    /** Makes the finder the one of its network; the global observers observe it. */
    public static void addFinder(DeviceFinder finder) {
        finders.put(finder.getNet(), finder);
        for (DeviceFinder.Observer listener : globalListeners)
            finder.registerObserver(listener);
    }

    /**
     * The finder of the network.
     * @throws CJException when the network has none (no device finder runs on it)
     */
    public static DeviceFinder getDeviceFinder(CoreNetwork network) throws CJException {
        DeviceFinder finder = finders.get(network.getNetworkNumber());
        if (finder == null)
            throw new CJException("No device finder works on network " + network.getNetworkNumber());
        return finder;
    }

    public static List<DeviceFinder> getFinders() {
        return new ArrayList<DeviceFinder>(finders.values());
    }

    /** Makes the observer observe every finder, those there are and those to come. */
    public static void registerGlobalListener(DeviceFinder.Observer listener) {
        globalListeners.add(listener);
        for (DeviceFinder finder : finders.values())
            finder.registerObserver(listener);
    }

    public static void unregisterGlobalListener(DeviceFinder.Observer listener) {
        globalListeners.remove(listener);
        for (DeviceFinder finder : finders.values())
            finder.unregisterObserver(listener);
    }
}
