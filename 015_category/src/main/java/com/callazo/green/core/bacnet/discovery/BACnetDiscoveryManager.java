package com.callazo.green.core.bacnet.discovery;

import com.callazo.green.common.CJException;
import com.callazo.green.core.comm.connection.ConnectionException;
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

    /** The network number of the global finder, which asks every network and the routers. */
    public static final int GLOBAL_NETWORK = -1;

    /**
     * The finder of the network (see getDeviceFinder(int)).
     * @throws CJException when the network has none and none can be made
     */
    public static DeviceFinder getDeviceFinder(CoreNetwork network) throws CJException {
        return getDeviceFinder(network.getNetworkNumber());
    }

    /**
     * The finder of the network number. A network without one gets a BACnet finder over the
     * first connected connection.
     * @throws ConnectionException when the network has none and no connection is connected
     */
    public static synchronized DeviceFinder getDeviceFinder(int network) throws ConnectionException {
        DeviceFinder finder = finders.get(network);
        if (finder == null) {
            finder = new BACnetDeviceFinder(new NetworkKey(network), DiscoveryUtility.findConnectedConnection());
            addFinder(finder);
        }
        return finder;
    }

    /** The finder of every network (GLOBAL_NETWORK), which finds the routers and their networks. */
    public static DeviceFinder getGlobalDeviceFinder() throws ConnectionException {
        return getDeviceFinder(GLOBAL_NETWORK);
    }

    /** Drops the finders that are not at work, so that the next request makes them anew (on the connection connected then). */
    public static synchronized void cleanUpActiveFindersMap() {
        for (Map.Entry<Integer, DeviceFinder> e : finders.entrySet()) {
            if (!e.getValue().isBusy())
                finders.remove(e.getKey(), e.getValue());
        }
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
