package com.callazo.green.comm.bacnet.service;

import com.callazo.green.common.service.CJServiceCallback;
import com.callazo.green.common.service.CJServiceRequest;

/**
 * A request to a BACnet client service. Request types: 101 ReadProperty, 102 WriteProperty,
 * 115 ReadPropertyMultiple, 116 WritePropertyMultiple. The arguments are the containers the
 * processor reads from and writes the answer into.
 */
public class BACnetServiceRequest extends CJServiceRequest {
    public static final int READ_PROPERTY = 101;
    public static final int WRITE_PROPERTY = 102;
    public static final int READ_PROPERTY_MULTIPLE = 115;
    public static final int WRITE_PROPERTY_MULTIPLE = 116;

    public BACnetServiceRequest(int requestType, int priority, Object args, CJServiceCallback callback) {
        super(requestType, priority, args, callback);
    }
}
