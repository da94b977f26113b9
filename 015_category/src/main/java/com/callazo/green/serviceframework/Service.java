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

    /** The name the service is registered under with the ServiceManager. */
    String getName();

    /** A snapshot of the service's figures now. */
    Statistics getStatistics();
}
