package com.callazo.green.addonsupport.bacnet.privatetransfer;

import com.callazo.green.addonsupport.bacnet.BACnetDevice;
import com.callazo.green.addonsupport.bacnet.BACnetException;
import com.callazo.green.addonsupport.bacnet.data.BACnetObjectIdentifier;
import com.callazo.green.addonsupport.bacnet.object.ObjectType;

import java.util.List;

/**
 * Airflow discovery through the vendor's private transfer services.
 */
public interface PrivateTransferHandler {
    /** The device's objects of the type that take part in airflow. */
    List<BACnetObjectIdentifier> sendAirflowDiscovery(BACnetDevice device, short objType) throws BACnetException;

    List<BACnetObjectIdentifier> sendAirflowDiscovery(BACnetDevice device, ObjectType objType) throws BACnetException;

    /** Asks a device for the next airflow objects fed by the air source; null when not confirmed. */
    RemoteDiscoveryResponse sendRemoteAirflowDiscovery(BACnetObjectIdentifier asDevice, BACnetObjectIdentifier asObject,
                                                       BACnetObjectIdentifier lastDeviceFound, BACnetObjectIdentifier lastObjectFound,
                                                       boolean confirmed) throws BACnetException;

    void registerRemoteAirflowDiscoveryHandler(RemoteDiscoveryHandler handler);
}
