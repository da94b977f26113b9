/*
 * Holds one remote airflow discovery answer as four final references: the air source device and
 * object, the device that answered for the airflow, and the airflow objects it reported.
 */
package com.callazo.green.addonsupport.bacnet.privatetransfer;

import com.callazo.green.addonsupport.bacnet.data.BACnetObjectIdentifier;

import java.util.Collections;
import java.util.List;

/**
 * The answer to a remote airflow discovery: the air source device and object, the device that
 * answered for the airflow, and the airflow objects found.
 */
public class RemoteDiscoveryResponse {
    private final BACnetObjectIdentifier airSourceDevice;
    private final BACnetObjectIdentifier airSourceObject;
    private final BACnetObjectIdentifier airflowDevice;
    private final List<BACnetObjectIdentifier> objects;

    public RemoteDiscoveryResponse(BACnetObjectIdentifier airSourceDevice, BACnetObjectIdentifier airSourceObject,
                                   BACnetObjectIdentifier airflowDevice, List<BACnetObjectIdentifier> objects) {
        this.airSourceDevice = airSourceDevice;
        this.airSourceObject = airSourceObject;
        this.airflowDevice = airflowDevice;
        // The list is wrapped, not copied: callers of getObjects can't change it, but later
        // changes the constructor's caller makes to the original list still show through, and a
        // null list throws NullPointerException here.
        this.objects = Collections.unmodifiableList(objects);
    }

    public BACnetObjectIdentifier getAirSourceDevice() {
        return airSourceDevice;
    }

    public BACnetObjectIdentifier getAirSourceObject() {
        return airSourceObject;
    }

    public BACnetObjectIdentifier getAirflowDevice() {
        return airflowDevice;
    }

    public List<BACnetObjectIdentifier> getObjects() {
        return objects;
    }
}
