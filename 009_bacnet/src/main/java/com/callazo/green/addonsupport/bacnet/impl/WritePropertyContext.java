/*
 * Writes one property of one object on a device as an asynchronous request. The constructor
 * converts the device and object numbers to strings and caches the numeric property id. writeAsync
 * encodes the value into a buffer, attaches it to a property container and queues the request on
 * the context's client service. Encoding or queuing errors are stored on the returned result
 * instead of being thrown.
 */
package com.callazo.green.addonsupport.bacnet.impl;

import com.callazo.green.addonsupport.bacnet.data.BACnetAny;
import com.callazo.green.addonsupport.bacnet.impl.result.WritePropertyResult;
import com.callazo.green.addonsupport.bacnet.property.EncodeDecodeException;
import com.callazo.green.addonsupport.bacnet.property.EncodingContext;
import com.callazo.green.addonsupport.bacnet.property.PropertyDefinition;
import com.callazo.green.comm.Buffer;
import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.comm.bacnet.protocol.BACnet;
import com.callazo.green.comm.bacnet.service.BACnetPropertyContainer;

public class WritePropertyContext<P extends BACnetAny> {
    private final Context context;
    private final String devid;
    private final String objid;
    private final int propid;
    private final PropertyDefinition<P> propdef;
    private final int priority;

    public WritePropertyContext(Context context, int devid, int objid, PropertyDefinition<P> propdef) {
        // With no priority given, -1 is stored; the multiple-write path also maps a zero command
        // priority to -1.
        this(context, devid, objid, propdef, -1);
    }

    public WritePropertyContext(Context context, int devid, int objid, PropertyDefinition<P> propdef, int priority) {
        this.context = context;
        this.devid = BACnet.intToString(devid);
        this.objid = BACnet.intToString(objid);
        propid = propdef.getIdentifier().getId();
        this.propdef = propdef;
        this.priority = priority;
    }

    public WritePropertyResult<P> writeAsync(int requestPriority, P value) {
        // requestPriority goes only to the result, while the stored priority goes into the
        // container; the index argument here is -1.
        BACnetPropertyContainer container = new BACnetPropertyContainer(devid, objid, propid, -1, priority);
        WritePropertyResult<P> result = new WritePropertyResult<P>(requestPriority, container, value);
        try {
            container.setBuffer(encodeWriteBuffer(value));
            context.getClientService().putAsyncRequest(result.getRequest());
        } catch (Exception e) {
            result.setException(e);
        }

        return result;
    }

    private Buffer encodeWriteBuffer(P value) throws EncodeDecodeException {
        ASNBuffer buffer = new ASNBuffer(50);   // should be big enough

        EncodingContext ec = new EncodingContext(context,buffer);
        ec.encode(propdef.getType(),value);

        return buffer;
    }
}
