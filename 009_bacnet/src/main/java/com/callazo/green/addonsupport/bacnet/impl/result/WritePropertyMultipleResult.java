package com.callazo.green.addonsupport.bacnet.impl.result;

import com.callazo.green.addonsupport.bacnet.WritePropertiesResult;
import com.callazo.green.addonsupport.bacnet.impl.WritePropertiesResultImpl;
import com.callazo.green.comm.bacnet.protocol.BACnetErrorException;
import com.callazo.green.comm.bacnet.service.BACnetObjectPropertyContainer;
import com.callazo.green.comm.bacnet.service.BACnetServiceRequest;
import com.callazo.green.common.service.CJServiceCallback;
import com.callazo.green.common.service.CJServiceRequest;

import java.util.List;

/**
 * Writes several properties in one WritePropertyMultiple request. When the device refuses one of
 * the writes, the result still completes normally: the WritePropertiesResult tells which property
 * failed and which stayed unwritten. Any other failure completes the result exceptionally.
 */
public class WritePropertyMultipleResult extends BaseResult<WritePropertiesResult>
{
    private final BACnetServiceRequest request;
    private final WritePropertiesResultImpl results;

    public WritePropertyMultipleResult(int priority, List<BACnetObjectPropertyContainer> pairs, WritePropertiesResultImpl results)
    {
        this.request = new BACnetServiceRequest(BACnetServiceRequest.WRITE_PROPERTY_MULTIPLE, priority, pairs, new Callback());
        this.results = results;
    }

    /** A result with no request, for a write that failed before it could be sent. */
    public WritePropertyMultipleResult()
    {
        this.request = null;
        this.results = null;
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
            if (!originalRequest.failed())
            {
                results.initForSuccess();
                set(results);
                return;
            }
            Exception failure = originalRequest.getResultFailure();
            if (failure instanceof BACnetErrorException && ((BACnetErrorException) failure).getObjid() != -1)
            {
                BACnetErrorException e = (BACnetErrorException) failure;
                results.initForFailure(e.getReason(), e.getObjid(), e.getPropid(), e.getIndex());
                set(results);
                return;
            }
            setException(failure);
        }
    }
}
