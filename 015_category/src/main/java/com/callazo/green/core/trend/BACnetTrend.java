package com.callazo.green.core.trend;

/**
 * A trend kept by a BACnet device in a trend log object (rather than by the server).
 */
public interface BACnetTrend {
    /**
     * Whether the trend log the node lies in (or is) is read with the ReadRange forms of BACnet
     * 135-2001b (by sequence number and the newer by time, with first sequence numbers): the log
     * lies in a BACnet device, whose logs this stack reads that way.
     */
    static boolean supports2001bTrends(com.callazo.green.core.data.CoreNode node) {
        try {
            return node.findMyDevice() instanceof com.callazo.green.core.data.CoreBACnetHWDevice;
        } catch (com.callazo.green.core.data.CoreNotFoundException e) {
            return false;
        }
    }

    /**
     * Whether the 2001b forms are to be used for the node's log: they are supported and its device
     * is not set to the older forms (its hidden child "~use2001btrends" is not false).
     */
    static boolean enabled2001bTrends(com.callazo.green.core.data.CoreNode node) {
        if (!supports2001bTrends(node))
            return false;
        try {
            return !"false".equalsIgnoreCase(String.valueOf(com.callazo.green.core.database.CoreDatabaseServer.getNodeValue(
                    node.findMyDevice().getPath() + "/~use2001btrends")).trim());
        } catch (com.callazo.green.core.data.CoreNotFoundException e) {
            return false;
        }
    }
}
