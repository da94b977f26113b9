package com.callazo.green.comm.bacnet.protocol;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The known device address bindings and router bindings (network number to router address).
 * Lookups with a timeout wait up to that many milliseconds for the binding to arrive.
 */
public class AddressBindingTable {
    private final List<BACnetAddressBinding> bindings = new ArrayList<>();
    private final Map<Integer, BACnetRouterAddress> routers = new HashMap<>();

    /**
     * Adds a binding, replacing any binding at the same address. permanent marks a binding the
     * table should keep; bindings are never dropped here, so it is only recorded in the caller's
     * intent.
     */
    public synchronized void addAddressBinding(BACnetAddressBinding binding, boolean permanent) {
        for (int i = 0; i < bindings.size(); i++) {
            if (bindings.get(i) == binding || bindings.get(i).getAddress().equals(binding.getAddress())) {
                bindings.remove(i);
                break;
            }
        }
        bindings.add(0, binding);
        notifyAll();
    }

    /** The newest binding of the device, waiting up to timeout ms when it is not known yet. */
    public synchronized BACnetAddressBinding getAddressBinding(int devid, int timeout) {
        long end = System.currentTimeMillis() + Math.max(timeout, 0);
        while (true) {
            for (BACnetAddressBinding b : bindings)
                if (b.getDevid() == devid)
                    return b;
            long left = end - System.currentTimeMillis();
            if (left <= 0)
                return null;
            try {
                wait(left);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return null;
            }
        }
    }

    public synchronized BACnetAddressBinding getAddressBinding(BACnetAddress address) {
        for (BACnetAddressBinding b : bindings)
            if (b.getAddress().equals(address))
                return b;
        return null;
    }

    /** Removes every binding of the device; whether there was one. */
    public synchronized boolean removeAddressBinding(int devid) {
        return bindings.removeIf(b -> b.getDevid() == devid);
    }

    public synchronized List<BACnetAddressBinding> getAddressBindings() {
        return new ArrayList<>(bindings);
    }

    public synchronized void addNetBinding(BACnetRouterAddress router, boolean permanent) {
        routers.put(router.getNetwork(), router);
        notifyAll();
    }

    /** The router to the network, waiting up to timeout ms when it is not known yet. */
    public synchronized BACnetRouterAddress getNetBinding(int network, int timeout) {
        long end = System.currentTimeMillis() + Math.max(timeout, 0);
        while (true) {
            BACnetRouterAddress r = routers.get(network);
            if (r != null)
                return r;
            long left = end - System.currentTimeMillis();
            if (left <= 0)
                return null;
            try {
                wait(left);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return null;
            }
        }
    }

    /** Drops every device binding. */
    public synchronized void resetAddressBindings() {
        bindings.clear();
    }

    /** Drops every router (network) binding. */
    public synchronized void resetNetworkBindings() {
        routers.clear();
    }

    /** The routers known, by network number. */
    public synchronized List<BACnetRouterAddress> getNetworkBindings() {
        List<BACnetRouterAddress> list = new ArrayList<>(routers.values());
        list.sort((a, b) -> Integer.compare(a.getNetwork(), b.getNetwork()));
        return list;
    }
}
