package com.callazo.green.core.ccn;

import com.callazo.green.common.CJProduct;

/**
 * The equipment builder's life in this server: users' sessions start it when they work on CCN
 * devices and stop it when done. The builder is a program of its own that is not part of this
 * server, so starting it fails (a fault is logged) and it is never ready.
 */
public class SetupPageContext {
    private static volatile boolean startFailureLogged;
    private static final SetupPageContext INSTANCE = new SetupPageContext();
    /** The observers of the users working on the CCN setup, by session. */
    private final java.util.Map<com.callazo.green.core.ui.UserSession, com.callazo.green.comm.ccn.DiscoveryObserver> observers =
            new java.util.concurrent.ConcurrentHashMap<com.callazo.green.core.ui.UserSession, com.callazo.green.comm.ccn.DiscoveryObserver>();

    private SetupPageContext() {
    }

    /** The one context of the server, which knows the users working on the CCN setup. */
    public static SetupPageContext getInstance() {
        return INSTANCE;
    }

    /** The user works on the CCN setup: the observer is told of what the setup does for the user. */
    public void register(com.callazo.green.core.ui.UserSession session, com.callazo.green.comm.ccn.DiscoveryObserver observer) {
        observers.put(session, observer);
    }

    /** The user no longer works on the CCN setup (with that observer). */
    public void unregister(com.callazo.green.core.ui.UserSession session, com.callazo.green.comm.ccn.DiscoveryObserver observer) {
        observers.remove(session, observer);
    }

    /** A discovery of the CCN devices at the addresses, through the CCN/IP connection, for the user (see CVuDiscovery). */
    public CoreDiscoveryInterface getCVuDiscovery(java.util.List<AddressRange> ranges, com.callazo.green.core.comm.connection.Connection connection,
                                                  com.callazo.green.core.ui.UserSession session, Long geoDbid, boolean discoverTables) {
        return new CVuDiscovery(ranges, connection, session, geoDbid, discoverTables);
    }

    /**
     * Makes sure the CCN gateway is reached: the CCN/IP connection is brought up when it is not.
     * @throws com.callazo.green.common.CJException when the CCN protocol is not licensed or the gateway cannot be reached
     */
    public void ensureCcnGateway(com.callazo.green.core.comm.connection.CcnIPConnection connection) throws com.callazo.green.common.CJException {
        CcnException.checkLicensed();
        if (connection.getState() != com.callazo.green.core.comm.connection.Connection.CONNECTED)
            connection.start(true);
    }

    /**
     * Marks the devices that run the CCN equipment at the addresses (their device managers) as
     * needing a download of their memory; the download then goes its usual way. What cannot be
     * marked is told to the user's observer.
     */
    public void downloadDevices(java.util.List<AddressRange> ranges, com.callazo.green.core.ui.UserSession session) {
        com.callazo.green.comm.ccn.DiscoveryObserver observer = session == null ? null : observers.get(session);
        try {
            for (com.callazo.green.core.data.CoreEquipmentNode equipment
                    : CvuDiscoveryUtility.findAddressedEquipment(com.callazo.green.core.data.CoreDataSession.getRootSession())) {
                com.callazo.green.comm.ccn.CcnAddress address = SetupTreeHelper.getAddress(equipment);
                boolean inRange = false;
                for (AddressRange range : ranges)
                    inRange |= address.getBus() >= range.getStartBus() && address.getBus() <= range.getEndBus()
                            && address.getElement() >= range.getStartElement() && address.getElement() <= range.getEndElement();
                if (!inRange)
                    continue;
                com.callazo.green.core.data.CoreNode device = equipment.getParent();
                while (device != null && !(device instanceof com.callazo.green.core.data.CoreHWDevice))
                    device = device.getParent();
                if (device == null) {
                    if (observer != null)
                        observer.notifyUser("No device runs the equipment at " + address.getBus() + "," + address.getElement(), new Object[0], false);
                    continue;
                }
                ((com.callazo.green.core.data.CoreHWDevice) device).markForDownload(com.callazo.green.core.download.api.TaskSet.MEMORY);
            }
        } catch (com.callazo.green.common.CJException e) {
            if (observer != null)
                observer.notifyUser(e.getMessage(), new Object[0], false);
        }
    }

    /** Whether a device manager (integrator) is downloading, so the CCN network is in use. */
    public static boolean isGatewayDownloading() {
        com.callazo.green.core.data.CoreDataSession session = com.callazo.green.core.data.CoreDataSession.getRootSession();
        try {
            for (com.callazo.green.core.data.CoreBACnetHWDevice integrator : com.callazo.green.core.data.CoreCcnGroup.getIntegrators(session)) {
                if (new IvuIntegrator(integrator).isDownloading(session))
                    return true;
            }
        } catch (com.callazo.green.common.CJRuntimeException e) {
            // no database: nothing downloads
        }
        return false;
    }

    /**
     * Whether the builder runs (never here).
     * @throws CcnDiscoveryException FAILED_EQ_BUILDER_START_UP once a start has failed
     */
    public static boolean isEquipmentBuilderReady() throws CcnDiscoveryException {
        if (startFailureLogged)
            throw new CcnDiscoveryException(CcnDiscoveryException.MSG.FAILED_EQ_BUILDER_START_UP);
        return false;
    }

    public static void startUpEquipmentBuilder() {
        if (!startFailureLogged) {
            startFailureLogged = true;
            CJProduct.logFault("The equipment builder cannot be started: it is not installed with this server");
        }
    }

    public static void shutdownEquipmentBuilder() {
    }

    /**
     * Gives the CCN device at bus and element the new bus and element.
     * @throws com.callazo.green.common.CJException when the device does not answer or refuses
     */
    /**
     * Gives the CCN device at bus and element the new bus and element, through the CCN/IP connection.
     * @throws com.callazo.green.common.CJException when the connection is no CCN/IP connection, or the device does not answer or refuses
     */
    public static void moveDevice(com.callazo.green.core.comm.connection.Connection connection, int bus, int element,
                                  int newBus, int newElement) throws com.callazo.green.common.CJException {
        if (!(connection instanceof com.callazo.green.core.comm.connection.CcnIPConnection))
            throw new CcnDiscoveryException(CcnDiscoveryException.MSG.NO_SERVICE_FOR_CCN_CONNECTION);
        moveDevice(((com.callazo.green.core.comm.connection.CcnIPConnection) connection).getRequestProcessor(), bus, element, newBus, newElement);
    }

    public static void moveDevice(com.callazo.green.comm.ccn.CcnClientRequestProcessor service, int bus, int element,
                                  int newBus, int newElement) throws com.callazo.green.common.CJException {
        service.moveDevice(bus, element, newBus, newElement);
    }
}
