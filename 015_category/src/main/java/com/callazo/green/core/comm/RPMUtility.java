package com.callazo.green.core.comm;

import com.callazo.green.comm.bacnet.ReadPropertyMultipleResultIterator;
import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.comm.bacnet.protocol.BACnet;
import com.callazo.green.comm.bacnet.protocol.BACnetDebug;
import com.callazo.green.comm.bacnet.protocol.BACnetException;
import com.callazo.green.comm.bacnet.service.BACnetMultiplePropertyContainer;
import com.callazo.green.comm.bacnet.service.BACnetServiceRequest;
import com.callazo.green.common.CJException;
import com.callazo.green.core.comm.connection.Connection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * ReadPropertyMultiple of properties of objects of a device over a connection, answered at once.
 * Each property read gets its value (as text, or as the buffer the device encoded it in) or the
 * error the device gave for it (a BACnetException). A property asked for is the key of its own
 * answer; reading all (8), required (105) or optional (80) properties gives one new key per
 * property the device answers with. A failure of the request as a whole is thrown as the
 * CommException it is (a BACnetRejectException when the device does not know the service).
 */
public class RPMUtility {
    private RPMUtility() {
    }

    /**
     * The properties of one object.
     * @param asText values as text (see BACnetDebug.tsValues) rather than as their buffers
     * @throws CJException when the ids are malformed or the request as a whole fails
     */
    public static Map<BACnetMultiplePropertyContainer.PropertyData, Object> readPropertyMult(Connection connection, String devid, String objid,
            List<BACnetMultiplePropertyContainer.PropertyData> properties, boolean asText) throws CJException {
        BACnetMultiplePropertyContainer c = new BACnetMultiplePropertyContainer(BACnet.intToString(RPUtility.parseObjectId(devid)),
                BACnet.intToString(RPUtility.parseObjectId(objid)), properties);
        Map<Integer, Map<BACnetMultiplePropertyContainer.PropertyData, Object>> all = readPropertyMulti(connection, Collections.singletonList(c), asText, false);
        return all.isEmpty() ? new LinkedHashMap<>() : all.values().iterator().next();
    }

    /**
     * The properties of several objects of one device (the device of the first container), by
     * object identifier in the order the device answers.
     * @param asText          values as text rather than as their buffers
     * @param eachOnItsOwn    one request per object rather than one for all
     * @throws CJException when the ids are malformed or a request as a whole fails
     */
    public static Map<Integer, Map<BACnetMultiplePropertyContainer.PropertyData, Object>> readPropertyMulti(Connection connection,
            List<BACnetMultiplePropertyContainer> containers, boolean asText, boolean eachOnItsOwn) throws CJException {
        Map<Integer, Map<BACnetMultiplePropertyContainer.PropertyData, Object>> result = new LinkedHashMap<>();
        if (containers.isEmpty())
            return result;
        List<BACnetMultiplePropertyContainer> request = new ArrayList<>();
        for (BACnetMultiplePropertyContainer c : containers)
            request.add(new BACnetMultiplePropertyContainer(BACnet.intToString(RPUtility.parseObjectId(c.getDevid())),
                    BACnet.intToString(RPUtility.parseObjectId(c.getObjid())), c.getProperties()));
        RPUtility.bindFromDatabase(connection, BACnet.stringToInt(request.get(0).getDevid()));
        if (eachOnItsOwn) {
            for (BACnetMultiplePropertyContainer c : request)
                read(connection, Collections.singletonList(c), asText, result);
        } else {
            read(connection, request, asText, result);
        }
        return result;
    }

    private static void read(Connection connection, List<BACnetMultiplePropertyContainer> request, boolean asText,
                             Map<Integer, Map<BACnetMultiplePropertyContainer.PropertyData, Object>> result) throws CJException {
        RPUtility.processorOf(connection).processRequest(new BACnetServiceRequest(BACnetServiceRequest.READ_PROPERTY_MULTIPLE, 0, request, null));
        ReadPropertyMultipleResultIterator it = new ReadPropertyMultipleResultIterator((ASNBuffer) request.get(0).getBuffer());
        while (it.next()) {
            int objid = it.getObjectIdentifier();
            Map<BACnetMultiplePropertyContainer.PropertyData, Object> props = result.computeIfAbsent(objid, k -> new LinkedHashMap<>());
            BACnetMultiplePropertyContainer.PropertyData pd = null;
            for (BACnetMultiplePropertyContainer c : request)
                if (BACnet.stringToInt(c.getObjid()) == objid)
                    for (BACnetMultiplePropertyContainer.PropertyData asked : c.getProperties())
                        if (asked.propid == it.getPropertyIdentifier() && asked.index == it.getIndex() && !props.containsKey(asked))
                            pd = pd == null ? asked : pd;
            if (pd == null)
                pd = new BACnetMultiplePropertyContainer.PropertyData(it.getPropertyIdentifier(), it.getIndex(), -1);
            try {
                ASNBuffer value = it.getValueBuffer();
                props.put(pd, asText ? BACnetDebug.tsValues(new ASNBuffer(value.getData())) : value);
            } catch (BACnetException e) {
                props.put(pd, e);
            }
        }
    }
}
