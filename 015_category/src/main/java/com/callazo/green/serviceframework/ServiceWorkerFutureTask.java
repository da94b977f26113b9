package com.callazo.green.serviceframework;

import java.util.concurrent.FutureTask;

/**
 * The work a service's worker thread does for one request: runs the worker, and keeps the request
 * it works for.
 */
public class ServiceWorkerFutureTask<R> extends FutureTask<Void> {
    private final R request;

    public ServiceWorkerFutureTask(R request, Runnable worker) {
        super(worker, null);
        this.request = request;
    }

    public R getRequest() {
        return request;
    }
}
