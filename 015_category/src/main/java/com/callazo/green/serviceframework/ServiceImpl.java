/*
 * Runs a service's requests on a pool of worker threads and keeps its counters. Each
 * putAsyncRequest counts the request, puts it into the strategy queue and hands the pool one
 * processNext job, so jobs and queued requests match one to one. A job takes whichever request the
 * queue yields next, which is not necessarily the one it was submitted with. processNext runs the
 * processor, records any failure on the request, updates the counters and then completes the
 * request. The counters are guarded by the service's own lock, which getStatistics and shutdown
 * also take.
 */
package com.callazo.green.serviceframework;

import com.callazo.green.common.service.CJServiceException;
import com.callazo.green.common.service.CJServiceRequest;

import java.net.SocketTimeoutException;
import java.util.Date;
import java.util.concurrent.TimeoutException;

/**
 * A service with a few worker threads. Requests wait in its strategy queue, where a lower priority
 * number runs first and equal priorities run in arrival order. A request that throws fails with
 * that exception. The service registers with the ServiceManager when made and leaves it at its
 * shutdown; it counts its requests for its statistics.
 */
public class ServiceImpl implements Service {
    private final String name;
    private final RequestProcessor processor;
    private final ProcessorExecutorService executorService;
    private final StrategyQueue strategyQueue = new StrategyQueue();
    private final Date startTime = new Date();
    /**
     * These counters and times are changed and read only under this object's lock. totalTime and
     * maxTime cover succeeded requests only, and every timedOut request is also counted in failed.
     */
    private long submitted;
    private long succeeded;
    private long failed;
    private long timedOut;
    private long rejected;
    private long totalTime;
    private long maxTime;
    private String lastFailure;

    public ServiceImpl(String name, RequestProcessor processor, int threads) {
        this.name = name;
        this.processor = processor;
        this.executorService = new ProcessorExecutorService(name, threads);
        // Registration comes last, once every field is set; a registered service with the same
        // name is replaced in the ServiceManager's map.
        ServiceManager.register(this);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void putAsyncRequest(CJServiceRequest request) throws CJServiceException {
        // The shutdown check and the count share the lock that shutdown takes, so each request is
        // counted either as rejected or as submitted, never both.
        synchronized (this) {
            if (executorService.isShutdown()) {
                rejected++;
                throw new CJServiceException("Service " + name + " is stopped");
            }
            submitted++;
        }
        strategyQueue.put(request);
        executorService.execute(this::processNext);
    }

    private void processNext() {
        CJServiceRequest request;
        try {
            // This may block until a request is queued; an interrupt, such as the one from
            // shutdownNow, ends the job without taking a request.
            request = strategyQueue.take();
        } catch (InterruptedException e) {
            return;
        }
        long start = System.currentTimeMillis();
        try {
            processor.processRequest(request);
        } catch (Exception e) {
            request.setResultFailure(e);
        } catch (Error e) {
            request.setResultFailure(new CJServiceException(String.valueOf(e), e));
        }
        long time = System.currentTimeMillis() - start;
        synchronized (this) {
            Exception failure = request.getResultFailure();
            if (failure == null) {
                succeeded++;
                totalTime += time;
                maxTime = Math.max(maxTime, time);
            } else {
                failed++;
                if (failure instanceof TimeoutException || failure instanceof SocketTimeoutException)
                    timedOut++;
                lastFailure = "Request type " + request.getRequestType() + " failed: " + failure;
            }
        }
        // Completion comes after the counters are updated, so statistics read once the request is
        // done already include it.
        request.complete();
    }

    @Override
    public RequestProcessor getRequestProcessor() {
        return processor;
    }

    public ProcessorExecutorService getProcessorExecutorService() {
        return executorService;
    }

    public StrategyQueue getStrategyQueue() {
        return strategyQueue;
    }

    @Override
    public synchronized Statistics getStatistics() {
        Statistics stat = new Statistics();
        stat.serviceName = name;
        stat.startTime = startTime;
        stat.snapshotTime = new Date();
        stat.serviceState = executorService.isShutdown() ? "Stopped" : "Running";
        stat.activeThreadCount = executorService.getActiveCount();
        stat.numberOfThreads = executorService.getNumberOfThreads();
        stat.serviceStatus = stat.activeThreadCount == 0 ? "Idle" : "Processing " + stat.activeThreadCount + " request(s)";
        stat.queueDump = strategyQueue.dump();
        stat.queueSize = stat.queueDump.length;
        stat.maxQueueSize = strategyQueue.getMaxSize();
        stat.timeOfMaxQueueSize = strategyQueue.getTimeOfMaxSize();
        stat.numberRequestsSubmitted = submitted;
        stat.numberRequestsSucceeded = succeeded;
        stat.numberRequestsFailed = failed;
        stat.numberRequestsTimedOut = timedOut;
        stat.numberRequestsRejected = rejected;
        // Integer division: 3 successes taking 100 ms in all give 33, and with none succeeded the
        // result is 0 rather than a division by zero.
        stat.averageTimeToProcessRequest = succeeded == 0 ? 0 : totalTime / succeeded;
        stat.maxTimeToProcessRequest = maxTime;
        stat.diagnosticInfo = lastFailure == null ? "None" : lastFailure;
        return stat;
    }

    /** Stops the workers (waiting requests are dropped) and leaves the ServiceManager. */
    public void shutdown() {
        synchronized (this) {
            executorService.shutdownNow();
        }
        // getStatistics is evaluated after the executor is shut down and before unregister runs,
        // so the kept snapshot reads "Stopped".
        ServiceManager.unregister(this, getStatistics());
    }
}
