package com.callazo.green.common.service;

/**
 * One request to a service: a request type number, a priority (lower runs first), the arguments
 * the processor works on (and writes its answer into) and the callback told when it is done.
 */
public class CJServiceRequest {
    private final int requestType;
    private final int priority;
    private final Object args;
    private final CJServiceCallback callback;
    private volatile Exception resultFailure;
    private volatile boolean completed;

    public CJServiceRequest(int requestType, int priority, Object args, CJServiceCallback callback) {
        this.requestType = requestType;
        this.priority = priority;
        this.args = args;
        this.callback = callback;
    }

    public int getRequestType() {
        return requestType;
    }

    public int getPriority() {
        return priority;
    }

    public Object getArgs() {
        return args;
    }

    public CJServiceCallback getCallback() {
        return callback;
    }

    public boolean failed() {
        return resultFailure != null;
    }

    public Exception getResultFailure() {
        return resultFailure;
    }

    public void setResultFailure(Exception failure) {
        this.resultFailure = failure;
    }

    public boolean isCompleted() {
        return completed;
    }

    /** Marks the request done and tells its callback, once. */
    public void complete() {
        synchronized (this) {
            if (completed) return;
            completed = true;
        }
        if (callback != null)
            callback.serviceCompleted(this);
    }
}
