/*
 * Carries one WriteProperty request. When the client service reports completion, Callback fails
 * the result with the service failure or completes it with the value given to the constructor, not
 * with anything taken from the reply.
 */
package com.callazo.green.addonsupport.bacnet.impl.result;

import com.callazo.green.addonsupport.bacnet.data.BACnetAny;
import com.callazo.green.comm.bacnet.service.BACnetPropertyContainer;
import com.callazo.green.comm.bacnet.service.BACnetServiceRequest;
import com.callazo.green.common.service.CJServiceCallback;
import com.callazo.green.common.service.CJServiceRequest;

public class WritePropertyResult<P extends BACnetAny> extends BaseResult<P>
{
    private final BACnetServiceRequest request;
    private final P value;

    public WritePropertyResult(int priority, BACnetPropertyContainer container, P value)
    {
        // On success this value, rather than reply data, is what get returns.
        this.value = value;
        request = new BACnetServiceRequest(BACnetServiceRequest.WRITE_PROPERTY,
            priority, container, new Callback());
    }

    public BACnetServiceRequest getRequest()
    {
        return request;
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

            set(value);
        }
    }
}
