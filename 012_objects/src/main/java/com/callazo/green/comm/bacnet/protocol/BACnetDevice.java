package com.callazo.green.comm.bacnet.protocol;

import com.callazo.green.comm.bacnet.service.IPTServiceConsumer;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The local BACnet device of a protocol stack: its instance, the binding tables it has learned,
 * the object names it has heard of (I-Have), the Who-Is-Router requests in flight and the
 * consumers of incoming private transfers by service number.
 */
public class BACnetDevice {
    private final int instance;
    private final AddressBindingTable addressBindingTable;
    private final List<BACnetObjectBinding> objectBindings = new ArrayList<>();
    private final Set<Integer> pendingWhoIsRouter = new HashSet<>();
    private final Map<Integer, IPTServiceConsumer> consumers = new ConcurrentHashMap<>();

    public BACnetDevice(int instance, AddressBindingTable addressBindingTable) {
        this.instance = instance;
        this.addressBindingTable = addressBindingTable;
    }

    /** The device's name, "Device " and its instance (the server's own BACnet device has no other). */
    public String getName() {
        return "Device " + instance;
    }

    public int getInstance() {
        return instance;
    }

    public int getObjid() {
        return BACnet.makeObjid(BACnet.DEVICE_OBJECT_TYPE, instance);
    }

    public AddressBindingTable getAddressBindingTable() {
        return addressBindingTable;
    }

    /** True when no Who-Is-Router for this network was pending, so one should be sent. */
    public synchronized boolean registerPendingWhoIsRouter(int network) {
        return pendingWhoIsRouter.add(network);
    }

    public synchronized void unregisterPendingWhoIsRouter(int network) {
        pendingWhoIsRouter.remove(network);
    }

    public synchronized void addObjectBinding(BACnetObjectBinding binding) {
        objectBindings.removeIf(b -> b.getDevID() == binding.getDevID() && b.getName().equals(binding.getName()));
        objectBindings.add(binding);
    }

    /** The binding of the named object on the device; devid -1 matches any device. */
    public synchronized BACnetObjectBinding getObjectBinding(int devid, String name) {
        for (BACnetObjectBinding b : objectBindings)
            if (b.getName().equals(name) && (devid == -1 || b.getDevID() == devid))
                return b;
        return null;
    }

    public void addConsumer(int serviceNumber, IPTServiceConsumer consumer) {
        consumers.put(serviceNumber, consumer);
    }

    public IPTServiceConsumer getConsumer(int serviceNumber) {
        return consumers.get(serviceNumber);
    }

    /** The max APDU length accepted, by its code (0: 50 .. 5: 1476 octets; see BACnet.maxResponseTranslationArray). */
    private volatile short maxAPDU = 5;
    /** 0 segmented both, 1 transmit, 2 receive, 3 no segmentation. */
    private volatile int segmentationSupported = 3;

    public void setMaxAPDU(short maxAPDU) {
        this.maxAPDU = maxAPDU;
    }

    /** The max APDU length accepted in octets. */
    public int getMaxAPDULength() {
        return BACnet.maxResponseTranslationArray[Math.max(0, Math.min(maxAPDU, BACnet.maxResponseTranslationArray.length - 1))];
    }

    public void setSegmentationSupported(int segmentationSupported) {
        this.segmentationSupported = segmentationSupported;
    }

    public int getSegmentationSupported() {
        return segmentationSupported;
    }

    /**
     * Takes the settings above into this device's binding of itself; the stack reads them where it
     * needs them, so there is nothing cached to refresh.
     */
    public void updateMyBinding() {
    }

    private static final short[] PROPIDS = {75, 62, 107};

    /** The properties of this device kept here: object identifier, max APDU length accepted, segmentation supported. */
    public short[] getAllPropids() {
        return PROPIDS.clone();
    }

    /** A property of this device as text (index unused: none is an array). */
    public String tsProperty(short propid, int index) {
        switch (propid) {
            case 75: return BACnetDebug.tsObjid(getObjid());
            case 62: return Integer.toString(getMaxAPDULength());
            case 107: return new String[]{"segmented-both", "segmented-transmit", "segmented-receive", "no-segmentation"}[segmentationSupported & 3];
            default: return "?";
        }
    }
}
