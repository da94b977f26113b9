package com.callazo.green.core.comm;

import com.callazo.green.comm.TuningParameter;
import com.callazo.green.comm.bacnet.protocol.BACnetAddress;
import com.callazo.green.comm.bacnet.protocol.BBMDHelper;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.comm.MediaType;
import com.callazo.green.comm.bacnet.protocol.BACnet;
import com.callazo.green.core.bacnet.discovery.DiscoveryUtility;
import com.callazo.green.core.comm.connection.Connection;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;

import java.util.List;

/**
 * Foreign device registration of this station: with it the station takes part in the broadcasts
 * of a BACnet/IP network it is not on, through a BBMD of that network.
 */
public class FDSetup {
    private FDSetup() {
    }

    /**
     * Registers this station, over its connected BACnet connection, as a foreign device with the
     * first BBMD of the database (see BBMDSetup.getValidFDHosts) for the registration interval of
     * the connection (tuning parameter bacnet_registerfd_interval). Nothing is done when the
     * database has no BBMD; a failure is logged.
     */
    public static void autoConfigFdForPlus() {
        try {
            List<CoreHWDevice> hosts = BBMDSetup.getValidFDHosts(CoreDataSession.getRootSession());
            if (hosts.isEmpty())
                return;
            CoreHWDevice host = hosts.get(0);
            byte[] mac = BACnet.parseMacAddressString(host.getAttribute(CoreNode.MAC_ADDRESS), MediaType.BACNET_IP);
            Connection connection = DiscoveryUtility.findConnectedConnection();
            int ttl = connection.getTuningParameter(TuningParameter.BACNET_REGISTERFD_INTERVAL).getValue();
            new BBMDHelper(RPUtility.processorOf(connection).getProtocol()).registerAsForeignDevice(new BACnetAddress(0, mac), ttl);
        } catch (CJException | CJRuntimeException e) {
            CJProduct.logFault("Foreign device registration failed: " + e.getMessage());
        }
    }
}
