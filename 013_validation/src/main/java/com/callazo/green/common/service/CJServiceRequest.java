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
    private static final java.util.concurrent.atomic.AtomicLong requestNumbers = new java.util.concurrent.atomic.AtomicLong();
    private final RequestStat requestStat = new RequestStat(requestNumbers.incrementAndGet());
    private final long created = System.currentTimeMillis();

    /** A request's figures as the service statistics show them: its number (in the order made). */
    public static class RequestStat {
        private final long requestNumber;

        RequestStat(long requestNumber) {
            this.requestNumber = requestNumber;
        }

        public long getRequestNumber() {
            return requestNumber;
        }
    }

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

    /** The priority as shown (lower runs first). */
    public String getPriorityDisplayString() {
        return String.valueOf(priority);
    }

    public RequestStat getRequestStat() {
        return requestStat;
    }

    /** Milliseconds since the request was made. */
    public long getElapsed() {
        return System.currentTimeMillis() - created;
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
            notifyAll();
        }
        if (callback != null)
            callback.serviceCompleted(this);
    }
}
