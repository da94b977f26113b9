package com.callazo.green.core.field;

import com.callazo.green.core.comm.connection.Connection;
import com.callazo.green.core.data.CoreNode;

/**
 * How many requests for a file of a device may be under way at once.
 */
public class BACnetFileConcurrencyHelper {
    private BACnetFileConcurrencyHelper() {
    }

    /**
     * The number of requests at once for the file: 1. The connections' BACnet stacks send the
     * requests for one file one after another (see BACnetClientRequestProcessor), whatever the
     * node, connection or file.
     */
    public static int getFileConcurrencySettings(CoreNode node, Connection connection, String fileObjid) {
        return 1;
    }
}
