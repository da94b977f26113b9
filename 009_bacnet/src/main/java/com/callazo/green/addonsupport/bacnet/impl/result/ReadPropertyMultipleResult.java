/*
 * Carries one ReadPropertyMultiple service request and completes with the shared results object
 * once the reply is decoded. The constructor builds the request with a Callback. Whoever submits
 * getRequest's request triggers serviceCompleted. That either fails the result with the service
 * failure or passes the first container's buffer to decode.
 */
package com.callazo.green.addonsupport.bacnet.impl.result;

import com.callazo.green.addonsupport.bacnet.ReadPropertiesResult;
import com.callazo.green.addonsupport.bacnet.impl.ReadPropertiesResultImpl;
import com.callazo.green.comm.CommException;
import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.comm.bacnet.service.BACnetMultiplePropertyContainer;
import com.callazo.green.comm.bacnet.service.BACnetServiceRequest;
import com.callazo.green.common.service.CJServiceCallback;
import com.callazo.green.common.service.CJServiceRequest;

import java.util.List;

public class ReadPropertyMultipleResult extends BaseResult<ReadPropertiesResult>
{
    private final BACnetServiceRequest request;
    private final ReadPropertiesResultImpl results;

    public ReadPropertyMultipleResult(int priority,
                                      List<BACnetMultiplePropertyContainer> pdlist,
                                      ReadPropertiesResultImpl results)
    {
        // The request owns the Callback, so this result is completed only by the client service
        // finishing that request.
        this.request = new BACnetServiceRequest(BACnetServiceRequest.READ_PROPERTY_MULTIPLE,
                priority, pdlist, new Callback());
        this.results = results;
    }

    public BACnetServiceRequest getRequest()
    {
        return request;
    }

    public void decode(ASNBuffer buffer)
    {
        // decodeRPMResults decodes the requested properties into results.
        try
        {
            // set is reached only if decoding throws no CommException; otherwise the results
            // object is not handed to set and the result fails instead.
            results.decodeRPMResults(buffer);
            // we're done with the entire set of results, call set()
            // with the results.
            set(results);
        }
        catch (CommException e)
        {
            setException(e);
        }
    }

    private class Callback implements CJServiceCallback
    {
        @Override
        public void serviceCompleted(CJServiceRequest originalRequest)
        {
            if (originalRequest.failed())
            {
                setException(originalRequest.getResultFailure());
                return;
            }

            // Only the buffer of the first container in the request's argument list is passed to
            // decode.
            ASNBuffer buffer = (ASNBuffer) ((BACnetMultiplePropertyContainer) ((List)originalRequest.getArgs()).get(0)).getBuffer();
            decode(buffer);
        }
    }
}
