package com.callazo.green.serviceframework;

import com.callazo.green.common.service.CJServiceRequest;

/**
 * Carries out the requests a service takes. A thrown exception is recorded as the request's
 * failure.
 */
public interface RequestProcessor {
    void processRequest(CJServiceRequest request) throws Exception;
}
