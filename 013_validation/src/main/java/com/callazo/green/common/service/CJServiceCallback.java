package com.callazo.green.common.service;

/**
 * Told when a queued service request has been processed, whether it succeeded or failed.
 */
public interface CJServiceCallback {
    void serviceCompleted(CJServiceRequest originalRequest);
}
