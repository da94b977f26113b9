package com.callazo.green.comm.bacnet.service;

import com.callazo.green.common.service.CJServiceCallback;
import com.callazo.green.common.service.CJServiceRequest;

/**
 * A request to a BACnet client service. Request types: 101 ReadProperty, 102 WriteProperty,
 * 103 ReadRange, 106/107 AtomicRead/WriteFile, 111/112 Add/RemoveListElement, 115
 * ReadPropertyMultiple, 116 WritePropertyMultiple, 118 TimeSynchronization, 120
 * GetEnrollmentSummary, 121 GetEventInformation, 122 UTC-TimeSynchronization, 123 GetAlarmSummary. The arguments are the containers the
 * processor reads from and writes the answer into.
 */
public class BACnetServiceRequest extends CJServiceRequest {
    public static final int READ_PROPERTY = 101;
    public static final int WRITE_PROPERTY = 102;
    public static final int READ_PROPERTY_MULTIPLE = 115;
    public static final int WRITE_PROPERTY_MULTIPLE = 116;
    public static final int READ_RANGE = 103;
    public static final int ATOMIC_READ_FILE = 106;
    public static final int ATOMIC_WRITE_FILE = 107;
    public static final int ADD_LIST_ELEMENT = 111;
    public static final int REMOVE_LIST_ELEMENT = 112;
    public static final int TIME_SYNCHRONIZATION = 118;
    public static final int GET_ENROLLMENT_SUMMARY = 120;
    public static final int GET_EVENT_INFORMATION = 121;
    public static final int UTC_TIME_SYNCHRONIZATION = 122;
    public static final int GET_ALARM_SUMMARY = 123;
    /** A confirmed request already encoded: the container's buffer holds the service choice, then the service's parameters. */
    public static final int CONFIRMED_REQUEST = 199;

    public BACnetServiceRequest(int requestType, int priority, Object args, CJServiceCallback callback) {
        super(requestType, priority, args, callback);
    }
}
