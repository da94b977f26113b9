package com.callazo.green.serviceframework;

import com.callazo.green.common.service.CJServiceRequest;

import java.util.Date;

/**
 * A snapshot of a service's figures, taken by its getStatistics (or kept by the ServiceManager
 * when it shut down). Times are in milliseconds.
 */
public class Statistics {
    String serviceName;
    String serviceState;
    String serviceStatus;
    Date startTime;
    Date snapshotTime;
    int activeThreadCount;
    int numberOfThreads;
    int queueSize;
    int maxQueueSize;
    Date timeOfMaxQueueSize;
    CJServiceRequest[] queueDump;
    long numberRequestsSubmitted;
    long numberRequestsSucceeded;
    long numberRequestsFailed;
    long numberRequestsTimedOut;
    long numberRequestsRejected;
    long averageTimeToProcessRequest;
    long maxTimeToProcessRequest;
    String diagnosticInfo;

    public String getServiceName() {
        return serviceName;
    }

    /** "Running" or "Stopped". */
    public String getServiceState() {
        return serviceState;
    }

    /** "Idle", or how many requests are being processed. */
    public String getServiceStatus() {
        return serviceStatus;
    }

    public Date getStartTime() {
        return startTime;
    }

    public Date getSnapshotTime() {
        return snapshotTime;
    }

    public int getActiveThreadCount() {
        return activeThreadCount;
    }

    public int getNumberOfThreads() {
        return numberOfThreads;
    }

    public int getQueueSize() {
        return queueSize;
    }

    public int getMaxQueueSize() {
        return maxQueueSize;
    }

    public Date getTimeOfMaxQueueSize() {
        return timeOfMaxQueueSize;
    }

    /** The waiting requests in the order they will be processed. */
    public CJServiceRequest[] getQueueDump() {
        return queueDump;
    }

    public long getNumberRequestsSubmitted() {
        return numberRequestsSubmitted;
    }

    public long getNumberRequestsSucceeded() {
        return numberRequestsSucceeded;
    }

    public long getNumberRequestsFailed() {
        return numberRequestsFailed;
    }

    /** Failed requests whose failure was a time-out. */
    public long getNumberRequestsTimedOut() {
        return numberRequestsTimedOut;
    }

    /** Requests refused because the service had stopped. */
    public long getNumberRequestsRejected() {
        return numberRequestsRejected;
    }

    /** Over the succeeded requests, from taken off the queue to done. */
    public long getAverageTimeToProcessRequest() {
        return averageTimeToProcessRequest;
    }

    public long getMaxTimeToProcessRequest() {
        return maxTimeToProcessRequest;
    }

    /** The last failure, or "None". */
    public String getDiagnosticInfo() {
        return diagnosticInfo;
    }
}
