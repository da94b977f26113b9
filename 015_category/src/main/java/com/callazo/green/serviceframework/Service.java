package com.callazo.green.serviceframework;

import com.callazo.green.common.service.CJServiceException;
import com.callazo.green.common.service.CJServiceRequest;

/**
 * A service takes requests into a queue and carries them out with its request processor; each
 * request's callback is told when it is done.
 */
public interface Service {
    void putAsyncRequest(CJServiceRequest request) throws CJServiceException;

    RequestProcessor getRequestProcessor();

    /**
     * Puts the request and waits for it to be carried out, at most the wait time's value in
     * milliseconds.
     * @throws CJServiceException when the request failed (with its failure as the cause) or was not done in time
     */
    default void doSyncRequest(CJServiceRequest request, com.callazo.green.comm.TuningParameter waitTime) throws CJServiceException {
        putAsyncRequest(request);
        long end = System.currentTimeMillis() + waitTime.getValue();
        synchronized (request) {
            while (!request.isCompleted()) {
                long left = end - System.currentTimeMillis();
                if (left <= 0)
                    throw new CJServiceException("Request type " + request.getRequestType() + " was not done within " + waitTime.getValue() + " ms");
                try {
                    request.wait(left);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new CJServiceException("Interrupted while waiting for request type " + request.getRequestType(), e);
                }
            }
        }
        if (request.failed())
            throw new CJServiceException(request.getResultFailure().getMessage(), request.getResultFailure());
    }

    /** The name the service is registered under with the ServiceManager. */
    String getName();

    /** A snapshot of the service's figures now. */
    Statistics getStatistics();
}
