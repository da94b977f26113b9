/*
 * Builds and queues one write-multiple request for a device. buildObjectValuePairs walks the spec
 * object by object. It encodes each property's value into its own property container and groups
 * those under one container per object. writeAsync wraps these pairs, together with a
 * WritePropertiesResultImpl over the same spec and values, and hands the request to the client
 * service through doAsync. Failures while building or queuing are stored on the returned result,
 * so a result is returned in every case.
 */
package com.callazo.green.addonsupport.bacnet.impl;

import com.callazo.green.addonsupport.bacnet.PropertiesSpec;
import com.callazo.green.addonsupport.bacnet.PropertiesValues;
import com.callazo.green.addonsupport.bacnet.WritePropertiesResult;
import com.callazo.green.addonsupport.bacnet.WriteResult;
import com.callazo.green.addonsupport.bacnet.data.BACnetAny;
import com.callazo.green.addonsupport.bacnet.data.BACnetObjectIdentifier;
import com.callazo.green.addonsupport.bacnet.impl.result.WritePropertyMultipleResult;
import com.callazo.green.addonsupport.bacnet.property.EncodeDecodeException;
import com.callazo.green.addonsupport.bacnet.property.EncodingContext;
import com.callazo.green.addonsupport.bacnet.property.PropertyDefinition;
import com.callazo.green.addonsupport.bacnet.property.PropertyType;
import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.comm.bacnet.protocol.BACnet;
import com.callazo.green.comm.bacnet.service.BACnetObjectPropertyContainer;
import com.callazo.green.comm.bacnet.service.BACnetPropertyContainer;
import com.callazo.green.common.CJException;
import com.callazo.green.common.service.CJServiceException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class WritePropertyMultipleContext {
    private final Context context;
    private final PropertiesSpec spec;
    private final PropertiesValues values;
    private final BACnetObjectIdentifier deviceId;

    public WritePropertyMultipleContext(Context context, PropertiesSpec spec, PropertiesValues values, BACnetObjectIdentifier deviceId) {
        this.context = context;
        this.spec = spec;
        this.values = values;
        this.deviceId = deviceId;
    }

    public WriteResult<WritePropertiesResult> writeAsync(int requestPriority) {
        WritePropertyMultipleResult result;
        try {
            List<BACnetObjectPropertyContainer> pairs = buildObjectValuePairs();

            // The result object gets the same spec and values, so its failure bookkeeping walks
            // pairs in the same order they are built here.
            result = new WritePropertyMultipleResult(requestPriority, pairs, new WritePropertiesResultImpl(spec, values));
            // A runtime exception from doAsync also lands in the catch below, replacing this
            // result with an empty one.
            doAsync(result);
        } catch (Exception e) {
            // No request is queued on this path; the caller sees only the stored exception.
            result = new WritePropertyMultipleResult();
            result.setException(e);
        }
        return result;
    }

    protected void doAsync(WritePropertyMultipleResult result) {
        try {
            // Only the service's checked exception is caught here; other exceptions go back to
            // writeAsync.
            context.getClientService().putAsyncRequest(result.getRequest());
        } catch (CJServiceException e) {
            result.setException(e);
        }
    }

    protected List<BACnetObjectPropertyContainer> buildObjectValuePairs() throws EncodeDecodeException, CJException {
        final String strDevid = BACnet.intToString(deviceId.getObjectId());
        List<BACnetObjectPropertyContainer> objectValuePairs = new ArrayList<BACnetObjectPropertyContainer>();

        for (BACnetObjectIdentifier object : spec.getObjects()) {
            String strObjid = BACnet.intToString(object.getObjectId());
            BACnetObjectPropertyContainer mycontainer = new BACnetObjectPropertyContainer(strDevid, strObjid);
            // The object container is added before its properties are filled, so an object with no
            // properties still yields an empty container.
            objectValuePairs.add(mycontainer);

            Collection<PropertyDefinition<? extends BACnetAny>> defs = spec.getProperties(object);
            for (PropertyDefinition<? extends BACnetAny> definition : defs) {
                int propid = definition.getIdentifier().getId();
                int index = -1;
                // A command priority of 0 becomes -1, for example 0 → -1 while 8 stays 8.
                int priority =  values.getCommandPriority(object,definition);
                if (priority==0) {
                    priority = -1;
                }
                BACnetPropertyContainer pc = new BACnetPropertyContainer(strDevid, strObjid, propid, index, priority);

                // The raw property type lets encodeToBuffer accept any BACnetAny value without a
                // cast.
                PropertyType<BACnetAny> type = definition.getType();
                // Every pair in the spec needs a value; an exception from lookup or encoding
                // aborts the whole build.
                final BACnetAny value = values.getValue(object, definition);
                pc.setBuffer(encodeToBuffer(type, value));
                mycontainer.addValuePair(pc);
            }
        }
        return objectValuePairs;
    }

    private <P extends BACnetAny> ASNBuffer encodeToBuffer(PropertyType<P> type, P value) throws EncodeDecodeException {
        ASNBuffer buffer = new ASNBuffer(50);   // should be big enough

        EncodingContext ec = new EncodingContext(context,buffer);
        ec.encode(type,value);

        return buffer;
    }
}
