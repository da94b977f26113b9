package com.callazo.green.core.data;

import com.callazo.green.comm.bacnet.protocol.BACnet;
import com.callazo.green.common.CJException;
import com.callazo.green.common.comm.MediaType;

import java.util.List;

/**
 * Helpers on the networks of the network tree.
 */
public class CoreNetworkUtility {
    private CoreNetworkUtility() {
    }

    /** The top-level networks of the network tree (see CoreNetwork.findTopLevelNetworks). */
    public static List<CoreNetwork> findTopLevelNetworks(CoreDataSession session) {
        return CoreNetwork.findTopLevelNetworks(session);
    }

    /** Whether the text is a MAC address of the medium. */
    public static boolean isValidMacAddress(String macAddress, MediaType mediaType) {
        try {
            BACnet.parseMacAddressString(macAddress, mediaType);
            return true;
        } catch (CJException e) {
            return false;
        }
    }
}
