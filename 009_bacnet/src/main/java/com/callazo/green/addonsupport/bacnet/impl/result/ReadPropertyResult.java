/*
 * Reads one property and decodes the reply with the given PropertyType. The constructor's request
 * reports to Callback, which on success decodes the buffer straight into the result. If an array
 * property read aborts with buffer overflow or segmentation-not-supported, Callback falls back to
 * reading the array piece by piece on the same container. Index 0 fetches the size in
 * ArraySizeCallback, then IndexCallback reads indexes 1 to n one request at a time and finally
 * sets a BACnetArray. Protocol BACnetExceptions passed to setException are converted by reason
 * code into the add-on's BACnetException.
 */
package com.callazo.green.addonsupport.bacnet.impl.result;

import com.callazo.green.addonsupport.bacnet.data.BACnetAny;
import com.callazo.green.addonsupport.bacnet.data.BACnetArray;
import com.callazo.green.addonsupport.bacnet.data.BACnetUnsigned;
import com.callazo.green.addonsupport.bacnet.impl.BACnetExceptionFactory;
import com.callazo.green.addonsupport.bacnet.impl.Context;
import com.callazo.green.addonsupport.bacnet.property.DecodingContext;
import com.callazo.green.addonsupport.bacnet.property.EncodeDecodeException;
import com.callazo.green.addonsupport.bacnet.property.PropertyType;
import com.callazo.green.addonsupport.bacnet.property.impl.ArrayPropertyType;
import com.callazo.green.addonsupport.bacnet.property.impl.UnsignedPropertyType;
import com.callazo.green.comm.CommException;
import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.comm.bacnet.protocol.BACnetAbortException;
import com.callazo.green.comm.bacnet.protocol.BACnetException;
import com.callazo.green.comm.bacnet.service.BACnetContainer;
import com.callazo.green.comm.bacnet.service.BACnetPropertyContainer;
import com.callazo.green.comm.bacnet.service.BACnetServiceRequest;
import com.callazo.green.common.service.CJServiceCallback;
import com.callazo.green.common.service.CJServiceException;
import com.callazo.green.common.service.CJServiceRequest;

import java.util.ArrayList;
import java.util.List;

public class ReadPropertyResult<P extends BACnetAny> extends BaseResult<P>
{
    private final Context context;
    private final int priority;
    /**
     * The fallback path changes this container's index in place and reuses it for every follow-up
     * request, so each step must finish before the next request is built.
     */
    private final BACnetPropertyContainer container;
    private final PropertyType<P> propertyType;
    private final BACnetServiceRequest request;

    public ReadPropertyResult(Context context, int priority, BACnetPropertyContainer container, PropertyType<P> propertyType)
    {
        this.context = context;
        this.priority = priority;
        this.container = container;
        this.propertyType = propertyType;
        this.request = new BACnetServiceRequest(BACnetServiceRequest.READ_PROPERTY,
                priority, container, new Callback());
    }

    public BACnetServiceRequest getRequest()
    {
        return request;
    }

    @Override
    public void setException(Throwable t)
    {
        // Protocol-level exceptions are translated by their reason code; every other throwable,
        // such as a CJServiceException or EncodeDecodeException, is passed through unchanged.
        if (t instanceof BACnetException)
        {
            BACnetException ex = (BACnetException) t;
            int error_reason =  ex.getReason();

            com.callazo.green.addonsupport.bacnet.BACnetException ce = BACnetExceptionFactory.createException(error_reason, "Read Property Failed");
            super.setException(ce);
        } else
        {
            super.setException(t);
        }
    }

    /**
     * Handles the reply to the index-0 request, which carries the array length.
     */
    private class ArraySizeCallback implements CJServiceCallback
    {
        @Override
        public void serviceCompleted(CJServiceRequest originalRequest)
        {
            // The behavior at this point is similar to that in Callback when called after decoding failure.

            if (originalRequest.failed())
            {
                setException(originalRequest.getResultFailure());
                return;
            }

            try {
                ASNBuffer buffer = (ASNBuffer) ((BACnetContainer) originalRequest.getArgs()).getBuffer();

                DecodingContext decodingContext = new DecodingContext(buffer);

                // Index 0 of a BACnet array holds its element count as an unsigned value.
                BACnetUnsigned size = decodingContext.decode(UnsignedPropertyType.instance);
                int arraySize = size.asInt();
                // A negative size fails the result instead of starting the element reads.
                if (arraySize < 0)
                {
                    setException(new CommException("Invalid array size: " + arraySize, 255));
                    return;
                }

                // Filled by IndexCallback in index order, since each element request is sent only
                // after the previous reply.
                List resultsList = new ArrayList();

                container.setIndex(1);  // We need to use index 1 as specified in the standard.

                BACnetServiceRequest internalRequest = new BACnetServiceRequest(BACnetServiceRequest.READ_PROPERTY,
                        priority, container, new IndexCallback(resultsList, arraySize));

                // A CJServiceException from submitting the request is caught below and fails the
                // result.
                context.getClientService().putAsyncRequest(internalRequest);

            }
            catch(EncodeDecodeException e1)
            {
                setException(e1);
            }
            catch (CJServiceException e2) {
                setException(e2);
            }
        }
    }

    /**
     * One instance serves as the callback for every element request, because it passes itself as
     * the callback, so resultsList and arraySize persist across the whole chain.
     */
    private class IndexCallback implements CJServiceCallback
    {
        private final List resultsList;
        private final int arraySize;

        private IndexCallback(List resultsList, int arraySize) {
            this.resultsList = resultsList;
            this.arraySize = arraySize;
        }

        @Override
        public void serviceCompleted(CJServiceRequest originalRequest)
        {
            // The behavior at this point is similar to that in Callback when called after decoding failure.

            if (originalRequest.failed())
            {
                setException(originalRequest.getResultFailure());
                return;
            }

            try {
                ASNBuffer buffer = (ASNBuffer) ((BACnetContainer) originalRequest.getArgs()).getBuffer();

                DecodingContext decodingContext = new DecodingContext(buffer);

                // Each element reply is decoded with the array property type, giving an array
                // whose entry 0 is the requested element.
                P arrayWithElement = decodingContext.decode(propertyType);

                @SuppressWarnings("unchecked")
                Object item = ((BACnetArray)arrayWithElement).get(0);

                resultsList.add(item);

                // For arraySize 3, indexes 1, 2 and 3 are requested in turn; after index 3 the
                // check 4 <= 3 fails, and the three collected items become the result.
                if ((container.getIndex() + 1) <= arraySize)
                {
                    container.setIndex(container.getIndex() + 1);

                    BACnetServiceRequest internalRequest = new BACnetServiceRequest(BACnetServiceRequest.READ_PROPERTY,
                            priority, container, this);

                    // The next element is requested only after this reply is handled, so at most
                    // one element read is outstanding.
                    context.getClientService().putAsyncRequest(internalRequest);
                } else
                {
                    // now have the complete list

                    BACnetArray a = new BACnetArray(resultsList);
                    set((P) a);
                }

            }
            catch(EncodeDecodeException e1)
            {
                setException(e1);
            }
            catch (CJServiceException e2) {
                setException(e2);
            }
        }
    }

    /**
     * Handles the reply to the first, whole-property request.
     */
    private class Callback implements CJServiceCallback
    {
        @Override
        public void serviceCompleted(CJServiceRequest originalRequest)
        {
            if (originalRequest.failed())
            {

                // If an array could not be read in one piece (buffer overflow or no segmentation),
                // read its size and then its elements one at a time.
                {
                    // Only aborts qualify for the fallback; errors and rejects fall through to
                    // setException below.
                    if (originalRequest.getResultFailure() instanceof BACnetAbortException) {
                        BACnetAbortException resultFailure = (BACnetAbortException) originalRequest.getResultFailure();
                        if (
                                (resultFailure.isBufferOverflow() || resultFailure.isSegmentationNotSupported())
                                        && propertyType instanceof ArrayPropertyType
                                )
                        {
                            // Set the index to 0 and request array size

                            container.setIndex(0);

                            // Reuses the same container, now at index 0, so the reply holds only
                            // the array size.
                            BACnetServiceRequest internalRequest = new BACnetServiceRequest(BACnetServiceRequest.READ_PROPERTY,
                                    priority, container, new ArraySizeCallback());

                            try {
                                context.getClientService().putAsyncRequest(internalRequest);
                            } catch (CJServiceException e) {
                                setException(e);
                            }

                            // The container index is changed again only once the callback runs.

                            return;
                        }

                    }
                }

                // All failures not rerouted above reach the result here, translated by
                // setException when they are protocol exceptions.
                setException(originalRequest.getResultFailure());
                return;
            }

            try
            {
                // Success path: the whole value arrives in one buffer and is decoded in one step.
                ASNBuffer buffer = (ASNBuffer) ((BACnetContainer) originalRequest.getArgs()).getBuffer();
                set(new DecodingContext(buffer).decode(propertyType));
            }
            catch (EncodeDecodeException e)
            {
                setException(e);
            }
        }
    }
}
