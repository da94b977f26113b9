/*
 * Turns a PropertiesSpec into ReadPropertyMultiple request containers for one device and queues
 * them on the client service. The returned result decodes the reply into a
 * ReadPropertiesResultImpl built over the same spec. buildMPCList shapes the request and doAsync
 * sends it; subclasses can override both.
 */
package com.callazo.green.addonsupport.bacnet.impl;

import com.callazo.green.addonsupport.bacnet.PropertiesSpec;
import com.callazo.green.addonsupport.bacnet.ReadPropertiesResult;
import com.callazo.green.addonsupport.bacnet.ReadResult;
import com.callazo.green.addonsupport.bacnet.data.BACnetAny;
import com.callazo.green.addonsupport.bacnet.data.BACnetObjectIdentifier;
import com.callazo.green.addonsupport.bacnet.impl.result.ReadPropertyMultipleResult;
import com.callazo.green.addonsupport.bacnet.property.PropertyDefinition;
import com.callazo.green.comm.bacnet.protocol.BACnet;
import com.callazo.green.comm.bacnet.service.BACnetMultiplePropertyContainer;
import com.callazo.green.common.service.CJServiceException;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class ReadPropertyMultipleContext {

    private final Context context;
    private final PropertiesSpec spec;
    private final BACnetObjectIdentifier deviceId;

    public ReadPropertyMultipleContext(Context context, PropertiesSpec spec, BACnetObjectIdentifier deviceId) {
        this.context = context;
        this.spec = spec;
        this.deviceId = deviceId;
    }

    public ReadResult<ReadPropertiesResult> readAsync(int requestPriority) {
        List<BACnetMultiplePropertyContainer> pdlist = buildMPCList();
        // Passing the same spec matters, because decoding finds each returned property by matching
        // its id against this spec.
        ReadPropertyMultipleResult result = new ReadPropertyMultipleResult(requestPriority, pdlist, new ReadPropertiesResultImpl(spec));
        doAsync(result);
        return result;
    }

    protected void doAsync(ReadPropertyMultipleResult result) {
        try {
            context.getClientService().putAsyncRequest(result.getRequest());
        } catch (CJServiceException e) {
            // Queueing errors are stored on the result instead of thrown, so readAsync always
            // returns it.
            result.setException(e);
        }
    }

    @SuppressWarnings({"RawUseOfParameterizedType"})   // This parameterization is unhelpful
    protected List<BACnetMultiplePropertyContainer> buildMPCList() {
        String strDevid = BACnet.intToString(deviceId.getObjectId());
        List<BACnetMultiplePropertyContainer> mpclist = new ArrayList<BACnetMultiplePropertyContainer>();

        // Builds one container per object in the spec, listing every property definition for that
        // object; only the numeric property id is sent, with the same -1 pair of arguments the
        // single read uses.
        for (BACnetObjectIdentifier object : spec.getObjects()) {
            List<BACnetMultiplePropertyContainer.PropertyData> pdlist = new ArrayList<BACnetMultiplePropertyContainer.PropertyData>();
            Set<PropertyDefinition<? extends BACnetAny>> defs = spec.getProperties(object);

            for (final PropertyDefinition definition : defs) {
                BACnetMultiplePropertyContainer.PropertyData pd = new BACnetMultiplePropertyContainer.PropertyData(definition.getIdentifier().getId(), -1, -1);
                pdlist.add(pd);
            }
            // Every container carries the same device id string, computed once before the loop.
            mpclist.add(new BACnetMultiplePropertyContainer(strDevid, BACnet.intToString(object.getObjectId()), pdlist));
        }
        return mpclist;
    }
}
