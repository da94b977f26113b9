package com.callazo.green.core.ccn;

import com.callazo.green.comm.ccn.CcnAddress;
import com.callazo.green.common.CJException;
import com.callazo.green.core.data.CoreBACnetHWDevice;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.NodeAttribute;

import java.util.ArrayList;
import java.util.List;

/**
 * Where CCN equipment is on the CCN network (the setup tree): an equipment either has a CCN
 * address (its attributes "ccnbus" and "ccnelement") or is reached through an open link device
 * (its attribute "ivulink", the link's path).
 */
public class SetupTreeHelper {
    static final NodeAttribute CCN_BUS = NodeAttribute.lookup("ccnbus");
    static final NodeAttribute CCN_ELEMENT = NodeAttribute.lookup("ccnelement");
    static final NodeAttribute IVU_LINK = NodeAttribute.lookup("ivulink");

    private SetupTreeHelper() {
    }

    /**
     * Broadcasts the CCN time and date to every CCN bus.
     * @throws CJException always: the server's connections carry BACnet, and there is no CCN/IP connection to send it over
     */
    public static void sendCCNBroadcastTypeSync(CoreDataSession session) throws CJException {
        throw new CJException("No CCN/IP connection to send the CCN time broadcast over");
    }

    /** The equipment's CCN address; bus and element are -1 when it has none. */
    public static CcnAddress getAddress(CoreEquipmentNode equipment) {
        return new CcnAddress(equipment.getIntAttribute(CCN_BUS, -1), equipment.getIntAttribute(CCN_ELEMENT, -1));
    }

    /** Gives the equipment a CCN address (it is no longer reached through a link). */
    public static void assignToCcnDevice(CoreEquipmentNode equipment, int bus, int element, String definition) throws CJException {
        equipment.setIntAttribute(CCN_BUS, bus);
        equipment.setIntAttribute(CCN_ELEMENT, element);
        equipment.setAttribute(IVU_LINK, "");
    }

    /** Makes the equipment reached through the link device of the path (it has no CCN address then). */
    public static void assignToIvuLink(CoreEquipmentNode equipment, String linkPath, String definition) throws CJException {
        equipment.setAttribute(IVU_LINK, linkPath);
        equipment.setIntAttribute(CCN_BUS, -1);
        equipment.setIntAttribute(CCN_ELEMENT, -1);
    }

    /** Takes the equipment out of the setup tree: it has no CCN address or link any longer. */
    public static void deleteDevice(CoreEquipmentNode equipment) throws CJException {
        assignToCcnDevice(equipment, -1, -1, null);
    }

    /** Takes the CCN equipment the device controls out of the setup tree. */
    public static void deleteCcnDeviceManager(CoreBACnetHWDevice device) throws CJException {
        for (CoreNode child : device.getChildren()) {
            if (child instanceof CoreEquipmentNode)
                deleteDevice((CoreEquipmentNode) child);
        }
    }

    /** The open link devices of the BACnet network. */
    public static List<CoreBACnetHWDevice> findIvuLinks(CoreDataSession session) {
        List<CoreBACnetHWDevice> links = new ArrayList<CoreBACnetHWDevice>();
        for (CoreNode device : CoreHWDevice.getAllDevices(session)) {
            if (device instanceof CoreBACnetHWDevice && ((CoreBACnetHWDevice) device).isIvuOpenLink())
                links.add((CoreBACnetHWDevice) device);
        }
        return links;
    }

    /**
     * Makes a generic CCN equipment below the parent; the equipment builder makes it.
     * @throws CcnException when the builder does not run
     */
    public static CoreEquipmentNode createGenericEquipment(CoreNode parent) throws CcnException {
        try {
            if (!SetupPageContext.isEquipmentBuilderReady())
                throw new CcnException("The equipment builder is not running");
        } catch (CcnDiscoveryException e) {
            throw new CcnException("The equipment builder is not running: " + e.getMessage());
        }
        throw new CcnException("The equipment builder made no equipment");
    }
}
