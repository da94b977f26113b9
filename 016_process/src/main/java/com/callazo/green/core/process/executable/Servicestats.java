package com.callazo.green.core.process.executable;

import com.callazo.green.common.CJIO;
import com.callazo.green.common.service.CJServiceRequest;
import com.callazo.green.core.main.CoreApp;
import com.callazo.green.core.process.CoreCommandBase;
import com.callazo.green.core.process.CoreProcInfo;
import com.callazo.green.serviceframework.Service;
import com.callazo.green.serviceframework.ServiceManager;
import com.callazo.green.serviceframework.Statistics;

import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Console command that prints service statistics for all running services, for one named service,
 * as kept at shutdown, or as the queue of pending requests. It returns 0 in every case, including
 * bad input.
 */
public class Servicestats  extends CoreCommandBase
{
    public static final CoreProcInfo info = new CoreProcInfo();

    static
    {
        info.userType = CoreProcInfo.USERTYPE_NORMAL;
        info.helpType = CoreProcInfo.HELPTYPE_COMMON;
        info.description =  "Shows statistics for running services.";
        info.usage =   "servicestats [show serviceName/shutdown serviceName/qdump serviceName] " +
                       "\r\n   show - statistics for all services, or just the named one"  +
                       "\r\n   shutdown - statistics for the named service at the time of shutdown" +
                       "\r\n   qdump -requests in the queue for the named service";

    }

    private static String horizontalLine = "=========================================================================================";
    /**
     * This width is shared by every label so the values line up.
     */
    private static int firstColumnLength = 25; // Length of first column in the display

    /**
     * Called by Core  to get a list of the commands supported by this process
     */
    public static final CoreProcInfo getProcInfo()
    {
        return info;
    }

    /**
     * Called by CoreProcess to execute process. This is where process can put its logic
     */
    public int commandMain()
    {
        // subCmd is the first argument and the service name is the trimmed rest, so an empty
        // string means no name was given.
        String subCmd = nextStringArg("");
        String serviceName = nextArgs().trim();

        // A missing or unrecognized subcommand falls through every branch and prints nothing.
        if (subCmd.equalsIgnoreCase("show"))
        {
            if (serviceName.trim().length() == 0) // Display for all services
            {
                // Display data for all running Accessor Services
                List<Service> serviceList = CoreApp.getServiceManager().getSortedServices();

                stdout.print("Services");
                stdout.println();

                // The opening line plus one after each block brackets every service, so n services
                // print n+1 separator lines.
                stdout.println(horizontalLine);
                for(Service myService : serviceList)
                {
                    Statistics stat = myService.getStatistics();
                    displayStatistics(stat);
                    stdout.println(horizontalLine);
                }
            }
            else
            {
                // Only running services are found. An unknown name gets a message printed without
                // a trailing newline.
                Service service = ServiceManager.lookup(serviceName);
                if (service == null)
                    stdout.print("Service with name " + serviceName + " doesn't exist or is not running");
                else
                {
                    stdout.println(horizontalLine);
                    Statistics stat = service.getStatistics();
                    displayStatistics(stat);
                    stdout.println(horizontalLine);
                }
            }
        }
        else if (subCmd.equalsIgnoreCase("shutdown"))
        {
            if (serviceName.trim().length() == 0) // We need to have provided Service Name
            {
                stdout.println("Need service name");
                return 0;
            }
            // This works from figures ServiceManager kept at shutdown, so the service need not be
            // running and no lookup is done first.
            displayShutdownStatisticsForService(serviceName);
        }
        else if (subCmd.equalsIgnoreCase("qdump"))
        {
            if (serviceName.trim().length() == 0) // We need to have provided Service Name
            {
                stdout.println("Need service name");
                return 0;
            }
            Service service = ServiceManager.lookup(serviceName);
            if (service == null)
                stdout.print("Service with name " + serviceName + " doesn't exist or is not running");
            else
                displayQueuedUpRequests(serviceName, service);
        }
        return 0;
    }

    /*
     *  Display statistics collected at the time of Service Shutdown
     */
    private void displayShutdownStatisticsForService(String serviceName)
    {
        Statistics shutdownStat = ServiceManager.getShutdownStatisticsForService(serviceName);
        // A null result means nothing was kept for this name, either because it never shut down or
        // because the name is wrong.
        if (shutdownStat == null) // No stats for this app
            stdout.println("No shutdown statistics for a Service " + serviceName);
        else
        {
            stdout.println("Data collected when Service " + serviceName + " was shut down");
            displayStatistics(shutdownStat);
            stdout.println(horizontalLine);
        }
    }

    /*
     * Display Requests currently queued up for a Service
     */
    private void displayQueuedUpRequests(String serviceName, Service service)
    {
        Statistics stat = service.getStatistics();
        // An empty queue prints only a message, with no separator lines and no dump.
        if (stat.getQueueSize() == 0) // Queue is Empty
            stdout.println("No Requests in the Service Queue");
        else
        {
            CJServiceRequest[] qDump = stat.getQueueDump();
            stdout.println("Queued Up Requests for Service " + serviceName);
            stdout.println(horizontalLine);
            for(CJServiceRequest request : qDump)
            {
                StringBuilder sb = new StringBuilder();
                // Elapsed time is passed in milliseconds and rendered as uptime-style text.
                sb.append("Request #").append(request.getRequestStat().getRequestNumber()).
                   append(" Type:  ").append(request.getRequestType()).
                   append(" Priority: ").append(request.getPriorityDisplayString()).
                   append(" Time in the Queue : ").append(CJIO.buildUptimeText(request.getElapsed(), TimeUnit.MILLISECONDS));
                stdout.println(sb.toString());
            }
            stdout.println(horizontalLine);
        }
    }

    /**
     * Display all the statistics collected for the Accessor Service
     * @param stat  - Statistics object from the Accessor Service
     */
    private void displayStatistics(Statistics stat)
    {
        // The sections always print in this order: service, queue, request, diagnostic. Every line
        // starts with a label padded to firstColumnLength so the values share one column.
        displayServiceStatistics(stat);
        displayQueueStatistics(stat);
        displayRequestStatistics(stat);
        displayDiagnosticInfo(stat);
    }

    /**
     * Display generic statistics for the Accessor Service
     * @param stat - Statistics object for the Accessor Service
     */
    private void displayServiceStatistics(Statistics stat)
    {
        stdout.print(CJIO.formatToLength("Service Name: ", firstColumnLength, true));
        // The name is padded to 30 and the "started on :" label to 13, so the start time follows
        // 25+30+13 = 68 padded characters.
        stdout.print(CJIO.formatToLength(stat.getServiceName(), 30, true));
        stdout.print(CJIO.formatToLength("started on :", 13, true) + stat.getStartTime());
        stdout.println();

        stdout.print(CJIO.formatToLength("Snapshot Time: ",  firstColumnLength, true) + stat.getSnapshotTime());
        stdout.println();

        stdout.print(CJIO.formatToLength("State: ",  firstColumnLength, true) + stat.getServiceState());
        stdout.println();

        stdout.print(CJIO.formatToLength("Status: ",  firstColumnLength, true) + stat.getServiceStatus());
        stdout.println();

        stdout.print(CJIO.formatToLength("Active/Total threads: ",  firstColumnLength, true) +
                                         stat.getActiveThreadCount() + "/" + stat.getNumberOfThreads());
        stdout.println();
    }

    /**
     * Display queue statistics collected for the Accessor Service
     * @param stat - Statistics object from the Accessor Service
     */
    private void displayQueueStatistics(Statistics stat)
    {
        stdout.print(CJIO.formatToLength("Queue Size: ", firstColumnLength, true) + stat.getQueueSize());
        stdout.println();
        stdout.print(CJIO.formatToLength("Max Queue Size: ",  firstColumnLength, true));
        int maxQueueSize = stat.getMaxQueueSize();
        stdout.print(CJIO.formatToLength(String.valueOf(maxQueueSize), 25, true));
        // The time of the maximum is printed only when the maximum is positive; at zero the line
        // ends after the padded count.
        if (maxQueueSize > 0)
            stdout.print(CJIO.formatToLength("reached at :", 13, true) + stat.getTimeOfMaxQueueSize() );
        stdout.println();
    }

    /**
     * Display Diagnostic Info collected for an Accessor Service
     * @param stat  - Statistics object from the Accessor Service
     */
    private void displayDiagnosticInfo(Statistics stat)
    {
        stdout.print(CJIO.formatToLength("Diagnostic Info : ", firstColumnLength, true) + stat.getDiagnosticInfo());
        stdout.println();
    }

    private void displayRequestStatistics(Statistics stat)
    {
        stdout.print(CJIO.formatToLength("Requests Submitted: ", firstColumnLength, true) + stat.getNumberRequestsSubmitted());
        stdout.println();
        stdout.print(CJIO.formatToLength("Requests Succeeded : ", firstColumnLength, true) + stat.getNumberRequestsSucceeded());
        stdout.println();
        stdout.print(CJIO.formatToLength("Requests Failed: ", firstColumnLength, true) + stat.getNumberRequestsFailed());
        stdout.println();
        stdout.print(CJIO.formatToLength("Requests Timed Out: ", firstColumnLength, true) + stat.getNumberRequestsTimedOut());
        stdout.println();
        stdout.print(CJIO.formatToLength("Requests Rejected: ", firstColumnLength, true) + stat.getNumberRequestsRejected());
        stdout.println();

        String showAverageTime = stat.getAverageTimeToProcessRequest() + "ms";
        // With no successful requests the average and maximum are shown as N/A instead of 0ms. The
        // test uses the succeeded count, not the submitted count, so a service whose requests all
        // failed, timed out or were rejected still shows N/A.
        if (stat.getNumberRequestsSucceeded() == 0L) // If no requests were successful and we have 0s in the fields just make a note of that
            showAverageTime = "N/A";
        stdout.print(CJIO.formatToLength("Average Request Time: ", firstColumnLength, true) + showAverageTime);
        stdout.println();

        String showMaxTime = stat.getMaxTimeToProcessRequest() + "ms"; // If no requests were successful and we have 0s in the fields just make a note of that
        if (stat.getNumberRequestsSucceeded() == 0L)
            showMaxTime = "N/A";
        stdout.print(CJIO.formatToLength("Max Request Time: ", firstColumnLength, true) + showMaxTime);
        stdout.println();
    }
}
