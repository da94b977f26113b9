package com.callazo.green.serviceframework;

import com.callazo.green.common.service.CJServiceException;
import com.callazo.green.common.service.CJServiceRequest;

import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A service with a few worker threads. Requests of a lower priority number run first; equal
 * priorities run in arrival order. A request that throws fails with that exception.
 */
public class ServiceImpl implements Service {
    private final String name;
    private final RequestProcessor processor;
    private final ThreadPoolExecutor executor;
    private final AtomicLong sequence = new AtomicLong();

    private final class Task implements Runnable, Comparable<Task> {
        private final CJServiceRequest request;
        private final long seq = sequence.getAndIncrement();

        private Task(CJServiceRequest request) {
            this.request = request;
        }

        @Override
        public void run() {
            try {
                processor.processRequest(request);
            } catch (Exception e) {
                request.setResultFailure(e);
            } catch (Error e) {
                request.setResultFailure(new CJServiceException(String.valueOf(e), e));
            }
            request.complete();
        }

        @Override
        public int compareTo(Task o) {
            int c = Integer.compare(request.getPriority(), o.request.getPriority());
            return c != 0 ? c : Long.compare(seq, o.seq);
        }
    }

    public ServiceImpl(String name, RequestProcessor processor, int threads) {
        this.name = name;
        this.processor = processor;
        this.executor = new ThreadPoolExecutor(threads, threads, 30, TimeUnit.SECONDS, new PriorityBlockingQueue<Runnable>(),
                r -> {
                    Thread t = new Thread(r, name + " worker");
                    t.setDaemon(true);
                    return t;
                });
        executor.allowCoreThreadTimeOut(true);
    }

    public String getName() {
        return name;
    }

    @Override
    public void putAsyncRequest(CJServiceRequest request) throws CJServiceException {
        if (executor.isShutdown())
            throw new CJServiceException("Service " + name + " is stopped");
        executor.execute(new Task(request));
    }

    @Override
    public RequestProcessor getRequestProcessor() {
        return processor;
    }

    public void shutdown() {
        executor.shutdownNow();
    }
}
