/*
 * Lists every service from the service manager's sorted list as a few lines of figures on the
 * writer given at construction. The two public methods differ only in whether each block also
 * lists the requests waiting in that service's queue. Output starts with a blank line and a
 * heading, and the writer is flushed at the end.
 */
package com.callazo.green.core.main.diagnostics;

import com.callazo.green.common.service.CJServiceRequest;
import com.callazo.green.serviceframework.Service;
import com.callazo.green.serviceframework.ServiceManager;
import com.callazo.green.serviceframework.Statistics;

import java.io.PrintWriter;

/**
 * Writes the server's state for diagnosis: the running services with all their figures, and
 * with their waiting requests.
 */
public class SystemInformationWriter {
    /**
     * The writer is not closed here, only flushed after each listing, so the caller can keep
     * writing to it.
     */
    private final PrintWriter out;

    public SystemInformationWriter(PrintWriter out) {
        this.out = out;
    }

    /** One block per running service (sorted by name) with its figures. */
    public void appendServices() {
        appendServices(false);
    }

    /** As appendServices, each followed by the requests waiting in its queue. */
    public void appendServicesAndQueue() {
        appendServices(true);
    }

    private void appendServices(boolean queue) {
        out.println();
        out.println("Services");
        for (Service service : ServiceManager.getInstance().getSortedServices()) {
            Statistics stat = service.getStatistics();
            out.println(stat.getServiceName() + ": " + stat.getServiceState() + ", " + stat.getServiceStatus()
                    + ", started " + stat.getStartTime());
            // Prints active threads over the thread count, for example "threads 2/5", and the
            // current queue size next to its maximum.
            out.println("  threads " + stat.getActiveThreadCount() + "/" + stat.getNumberOfThreads()
                    + ", queue " + stat.getQueueSize() + " (max " + stat.getMaxQueueSize() + ")");
            out.println("  requests submitted " + stat.getNumberRequestsSubmitted() + ", succeeded " + stat.getNumberRequestsSucceeded()
                    + ", failed " + stat.getNumberRequestsFailed() + ", timed out " + stat.getNumberRequestsTimedOut()
                    + ", rejected " + stat.getNumberRequestsRejected() + ", average " + stat.getAverageTimeToProcessRequest()
                    + "ms, max " + stat.getMaxTimeToProcessRequest() + "ms");
            out.println("  last failure: " + stat.getDiagnosticInfo());
            if (queue) {
                // One line per queued request, with its number, type, priority and milliseconds
                // waited so far.
                for (CJServiceRequest request : stat.getQueueDump())
                    out.println("  queued #" + request.getRequestStat().getRequestNumber() + " type " + request.getRequestType()
                            + " priority " + request.getPriorityDisplayString() + ", waiting " + request.getElapsed() + "ms");
            }
        }
        // Flushing makes the listing reach the underlying stream even when the caller never
        // flushes.
        out.flush();
    }
}
