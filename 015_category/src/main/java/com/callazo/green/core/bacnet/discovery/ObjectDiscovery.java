package com.callazo.green.core.bacnet.discovery;

import com.callazo.green.comm.CommException;
import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.comm.bacnet.protocol.BACnetAbortException;
import com.callazo.green.comm.bacnet.service.BACnetMultiplePropertyContainer;
import com.callazo.green.common.CJException;
import com.callazo.green.core.comm.RPUtility;
import com.callazo.green.core.comm.connection.Connection;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds the objects of a device and the properties of an object by asking the device.
 */
public class ObjectDiscovery {
    private static final short PROP_OBJECT_LIST = 76;
    private static final short PROP_PROPERTY_LIST = 371;

    private ObjectDiscovery() {
    }

    /**
     * The identifiers in the device's object-list: read whole, or element by element when the
     * whole list does not fit an answer (the device aborts it).
     * @throws CJException when the device can't be reached or answers with an error
     */
    public static List<Integer> getObjectList(Connection connection, String devid) throws CJException {
        List<Integer> list = new ArrayList<>();
        try {
            try {
                ASNBuffer b = RPUtility.readProperty(connection, devid, devid, PROP_OBJECT_LIST, -1);
                while (b.hasMore())
                    list.add(b.decodeObjectId(-1));
            } catch (CJException e) {
                if (!(e.getCause() instanceof BACnetAbortException))
                    throw e;
                list.clear();
                int count = RPUtility.readProperty(connection, devid, devid, PROP_OBJECT_LIST, 0).decodeUnsigned(-1);
                for (int i = 1; i <= count; i++)
                    list.add(RPUtility.readProperty(connection, devid, devid, PROP_OBJECT_LIST, i).decodeObjectId(-1));
            }
        } catch (CommException e) {
            throw new CJException("Bad object-list from " + devid + ": " + e.getMessage(), e);
        }
        return list;
    }

    /**
     * The properties the object has (its property-list, which leaves out object-name,
     * object-type, object-identifier and property-list itself), each with no index and no priority.
     * @throws CJException when the device can't be reached or answers with an error
     */
    public static List<BACnetMultiplePropertyContainer.PropertyData> getObjectPropertyList(Connection connection, String devid, String objid)
            throws CJException {
        List<BACnetMultiplePropertyContainer.PropertyData> props = new ArrayList<>();
        try {
            ASNBuffer b = RPUtility.readProperty(connection, devid, objid, PROP_PROPERTY_LIST, -1);
            while (b.hasMore())
                props.add(new BACnetMultiplePropertyContainer.PropertyData(b.decodeEnumerated(-1), -1, -1));
        } catch (CommException e) {
            throw new CJException("Bad property-list from " + objid + ": " + e.getMessage(), e);
        }
        return props;
    }
}
