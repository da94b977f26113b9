/*
 * Prepares a read of one property of one object on one device, queues it on the client service,
 * and hands back a result that later receives the value or an error.
 */
package com.callazo.green.addonsupport.bacnet.impl;

import com.callazo.green.addonsupport.bacnet.data.BACnetAny;
import com.callazo.green.addonsupport.bacnet.impl.result.ReadPropertyResult;
import com.callazo.green.addonsupport.bacnet.property.PropertyDefinition;
import com.callazo.green.comm.bacnet.protocol.BACnet;
import com.callazo.green.comm.bacnet.service.BACnetPropertyContainer;
import com.callazo.green.common.service.CJServiceException;

public class ReadPropertyContext<P extends BACnetAny> {
    private final Context context;
    private final String devid;
    private final String objid;
    private final int propid; 
    private final PropertyDefinition<P> propdef;

    public ReadPropertyContext(Context context, int devid, int objid, PropertyDefinition<P> propdef){
        this.context = context;
        // The ids are converted to strings once here, the form the property container takes.
        this.devid = BACnet.intToString(devid);
        this.objid = BACnet.intToString(objid);
        propid = propdef.getIdentifier().getId();
        this.propdef = propdef;
    }

    public ReadPropertyResult<P> readAsync(int requestPriority) {
        BACnetPropertyContainer container = new BACnetPropertyContainer(devid, objid, propid, -1,  -1);
        ReadPropertyResult<P> result = new ReadPropertyResult<P>(context, requestPriority, container, propdef.getType());
        try {
            // A failure to queue is stored on the result instead of thrown, so callers always get
            // a result back and see the error through it.
            context.getClientService().putAsyncRequest(result.getRequest());
        } catch (CJServiceException e) {
            result.setException(e);
        }
        return result;
    }
}
