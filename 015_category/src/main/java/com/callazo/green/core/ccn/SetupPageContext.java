package com.callazo.green.core.ccn;

import com.callazo.green.common.CJProduct;

/**
 * The equipment builder's life in this server: users' sessions start it when they work on CCN
 * devices and stop it when done. The builder is a program of its own that is not part of this
 * server, so starting it fails (a fault is logged) and it is never ready.
 */
public class SetupPageContext {
    private static volatile boolean startFailureLogged;

    private SetupPageContext() {
    }

    public static boolean isEquipmentBuilderReady() {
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
    public static void moveDevice(com.callazo.green.comm.ccn.CcnClientRequestProcessor service, int bus, int element,
                                  int newBus, int newElement) throws com.callazo.green.common.CJException {
        service.moveDevice(bus, element, newBus, newElement);
    }
}
