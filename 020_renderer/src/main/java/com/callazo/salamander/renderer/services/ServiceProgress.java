package com.callazo.salamander.renderer.services;

/**
 * How far a render pass has come: the number of requests done out of all requests queued.
 */
public class ServiceProgress {

    private int requestsDone;
    private int requestCount;

    public ServiceProgress(int requestsDone, int requestCount) {
        this.requestsDone = requestsDone;
        this.requestCount = requestCount;
    }

    public int getRequestsDone() {
        return requestsDone;
    }

    public int getRequestCount() {
        return requestCount;
    }

    /**
     * The part of the whole pass already done, in percent (0 to 100). A pass with no requests is
     * complete.
     */
    public int getOverallComplete() {
        if (requestCount <= 0) {
            return 100;
        }
        return (int) ((requestsDone * 100L) / requestCount);
    }
}
