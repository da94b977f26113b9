package com.callazo.green.core.bacnet;

import com.callazo.green.common.CJException;
import com.callazo.green.core.data.CoreBACnetHWDevice;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;

/**
 * The settings of the controller appliance's built-in BACnet router (its open router device), and
 * how devices get their BACnet device ids.
 */
public class DeviceSettings {
    private final CoreBACnetHWDevice openRouter;

    private DeviceSettings(CoreBACnetHWDevice openRouter) {
        this.openRouter = openRouter;
    }

    /**
     * The settings of the built-in router of the network tree.
     * @throws CoreNotFoundException when the network tree has no built-in router
     */
    public static DeviceSettings getSettings(CoreDataSession session) throws CoreNotFoundException {
        for (CoreNode device : CoreHWDevice.getAllDevices(session)) {
            if (device instanceof CoreBACnetHWDevice && ((CoreBACnetHWDevice) device).isEmbeddedIvuOpenRouter())
                return new DeviceSettings((CoreBACnetHWDevice) device);
        }
        throw new CoreNotFoundException("The network tree has no built-in router");
    }

    /** The built-in router's device node. */
    public CoreNode getOpenRouterNode() {
        return openRouter;
    }

    private static final com.callazo.green.core.data.NodeAttribute BAUD_RATE = com.callazo.green.core.data.NodeAttribute.lookup("baudrate");
    private static final com.callazo.green.core.data.NodeAttribute ROTARY_ADDRESS = com.callazo.green.core.data.NodeAttribute.lookup("rotaryaddress");

    /** The router's IP address: the host of its BACnet/IP MAC address ("" when it has none). */
    public String getIpAddress() {
        String mac = openRouter.getAttribute(CoreNode.MAC_ADDRESS, "").trim();
        int colon = mac.lastIndexOf(':');
        return colon > 0 ? mac.substring(0, colon) : mac;
    }

    /** The router's BACnet device instance. */
    public int getDeviceId() {
        return openRouter.getDeviceNumber();
    }

    /** The baud rate of the router's MS/TP port (its attribute "baudrate", default 38400). */
    public int getBaudRate() {
        return openRouter.getIntAttribute(BAUD_RATE, 38400);
    }

    public void setBaudRate(int baudRate) throws CJException {
        if (baudRate != 9600 && baudRate != 19200 && baudRate != 38400 && baudRate != 76800)
            throw new CJException("No MS/TP baud rate (9600, 19200, 38400, 76800): " + baudRate);
        openRouter.setIntAttribute(BAUD_RATE, baudRate);
    }

    /** The router's MS/TP network: its child network of that medium; null when it has none. */
    private com.callazo.green.core.data.CoreNetwork mstpNetwork() {
        for (CoreNode child : openRouter.getChildren())
            if (child instanceof com.callazo.green.core.data.CoreNetwork
                    && ((com.callazo.green.core.data.CoreNetwork) child).getMediaType() == com.callazo.green.common.comm.MediaType.MS_TP)
                return (com.callazo.green.core.data.CoreNetwork) child;
        return null;
    }

    /** The number of the router's MS/TP network; -1 when it has none. */
    public int getMstpNetwork() {
        com.callazo.green.core.data.CoreNetwork network = mstpNetwork();
        return network == null ? -1 : network.getNetworkNumber();
    }

    /**
     * Gives the router's MS/TP network the number (see ServerSettings.setMSTPNetworkNumber).
     * @throws CJException when the router has no MS/TP network, or the number is out of range or taken
     */
    public void setMstpNetwork(int network) throws CJException {
        com.callazo.green.core.data.CoreNetwork mstp = mstpNetwork();
        if (mstp == null)
            throw new CoreNotFoundException("The router " + openRouter.getPath() + " has no MS/TP network");
        ServerSettings.setMSTPNetworkNumber(mstp, network);
    }

    /** The router's own MAC address on MS/TP (its attribute "rotaryaddress", 0 when unset). */
    public int getRotaryAddress() {
        return openRouter.getIntAttribute(ROTARY_ADDRESS, 0);
    }

    public void setRotaryAddress(int address) throws CJException {
        if (address < 0 || address > 99)
            throw new CJException("No MS/TP address (0 to 99): " + address);
        openRouter.setIntAttribute(ROTARY_ADDRESS, address);
    }

    /**
     * Sets whether the device's id is chosen automatically (its driver's device id scheme 1) or
     * set by hand (0).
     * @throws CJException when the device's driver has no device id scheme
     */
    public static void setDeviceIdToAuto(CoreBACnetHWDevice device, boolean auto) throws CJException {
        device.getAutoDeviceIdSchemeNode().setValueString(auto ? "1" : "0");
    }
}
