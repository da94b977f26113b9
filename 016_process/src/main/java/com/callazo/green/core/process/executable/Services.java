/*
 * Implements the shell "services" command, which prints tables about the services registered with
 * the application's service manager. commandMain reads the first argument and selects a status
 * table, lock tables for one or all services, or the help text. The short status table prints each
 * service's Statistics in fixed-width columns, while the verbose form delegates to
 * SystemInformationWriter. Lock tables are shown only for ServiceImpl instances and read the
 * read/write lock and waiter counters of their threshold waiter and strategy queue.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.common.CJIO;
import com.callazo.green.common.ConditionWaiter;
import com.callazo.green.core.main.CoreApp;
import com.callazo.green.core.main.CoreProduct;
import com.callazo.green.core.main.diagnostics.SystemInformationWriter;
import com.callazo.green.core.process.CoreCommandBase;
import com.callazo.green.core.process.CoreProcInfo;
import com.callazo.green.serviceframework.Service;
import com.callazo.green.serviceframework.ServiceImpl;
import com.callazo.green.serviceframework.ServiceManager;
import com.callazo.green.serviceframework.Statistics;

import java.util.List;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * List all available services.
 */
public class Services extends CoreCommandBase
{
    /**
     * Command metadata, with usage text built for the normal user type.
     */
    public static final CoreProcInfo info;

    static
    {
        info = new CoreProcInfo();
        info.userType = CoreProcInfo.USERTYPE_NORMAL;
        info.helpType = CoreProcInfo.HELPTYPE_COMMON;
        info.description = "List the running services.";
        info.usage = getServicesHelp(CoreProcInfo.USERTYPE_NORMAL);
    }

    public static final CoreProcInfo getProcInfo()
    {
        return info;
    }

    /**
     * Builds the help text; the developer branch only appends to the shared option lines.
     */
    static String getServicesHelp(CoreProcInfo.UserType userType)
    {
        StringBuffer buf = new StringBuffer();
        buf.append(
            "services status <-v> <-s> ............. display service status\r\n" +
            "services locks <service name> ......... display lock status of service\r\n" +
            "");

        if (userType == CoreProcInfo.USERTYPE_DEVELOPER)
        {
            buf.append(
               "");
        }
        return buf.toString();
    }

    public int commandMain()
    {
        String what = nextStringArg(null);

        // No argument behaves like "status", which then reads any -v and -s flags that follow.
        if (what == null || "status".equals(what))
        {
            serviceStatus();
        }

        else if ("locks".equals(what))
        {
            serviceLocks();
        }

        else if (what.startsWith("-"))
        {
            serviceStatus(what.equals("-v"),"-s".equals(nextStringArg(null)));
        }

        else
        {
            doServicesHelp();
        }

        return 0;
    }

    private void serviceStatus(boolean verbose, boolean special)
    {
        // In verbose mode, special adds queue details through appendServicesAndQueue; without
        // verbose, special is ignored.
        if (verbose)
        {
            if( special )
            {
                new SystemInformationWriter(stdout).appendServicesAndQueue();
            }
            else
            {
                new SystemInformationWriter(stdout).appendServices();
            }
        }

        else
        {
            List <Service> serviceList = CoreApp.getServiceManager().getSortedServices();
            stdout.println();
            stdout.print("New Service Framework Services");
            stdout.println();
            stdout.println("Service Name           State        Status                        Queue  Active");
            stdout.println("=====================  ===========  ============================  =====  =====");

            // Column widths 21, 11, 28, 5 and 5 match the lengths of the "=" rules in the header.
            for (Service service : serviceList)
            {
                Statistics stat = service.getStatistics();

                stdout.print(CJIO.formatToLength(stat.getServiceName(), 21, true));
                stdout.print("  ");
                stdout.print(CJIO.formatToLength(stat.getServiceState(), 11, true));
                stdout.print("  ");
                stdout.print(CJIO.formatToLength(stat.getServiceStatus(), 28, true));
                stdout.print("  ");
                stdout.print(CJIO.formatToLength(CJIO.numToString(stat.getQueueSize()), 5, false));
                stdout.print("  ");
                stdout.print(CJIO.formatToLength(CJIO.numToString(stat.getActiveThreadCount()), 5, false));

                stdout.println();
            }

        }
    }

    private void serviceStatus()
    {
        // Checks the following arguments for -v and then -s, in that order.
        serviceStatus(nextStringArgIs("-v"), nextStringArgIs("-s"));
    }

    private void serviceLocks()
    {
        String serviceName = nextStringArg(null);
        // With no service name every sorted service is listed; an unknown name prints a message
        // followed by the help text.
        if (serviceName == null)
        {
            List <Service> serviceList = CoreApp.getServiceManager().getSortedServices();

            for (Service service : serviceList)
            {
                displayLockStatus( service  );
            }
        }
        else
        {
            Service service = ServiceManager.lookup(serviceName);
            if (service == null)
            {
                stdout.println("Service ["+serviceName+"] not found.");
                doServicesHelp();
            }
            else
            {
                displayLockStatus( service  );
            }
        }
    }

    private void displayLockStatus(Service service)
    {
        // Services that are not ServiceImpl produce no output, not even a header.
        if (service instanceof ServiceImpl)
        {
            ServiceImpl serviceImpl = (ServiceImpl) service;

            stdout.println();
            stdout.println("                      Lock      Write  Write   Read            Acquire  Free");
            stdout.println("Service Name          Id        Locked Waiters Locks Predicate Count    Count");
            stdout.println("===================== ========= ====== ======= ===== ========= ======== ========");

            displayLockDetail(service, "Threshold",     serviceImpl.getProcessorExecutorService().getThresholdWaiter().getLock(), serviceImpl.getProcessorExecutorService().getThresholdWaiter());
            // The queue lock has no ResourceWaiter, so its row stops after the read lock count.
            displayLockDetail(service, "Queue",         serviceImpl.getStrategyQueue().getQueueLock(), null);
            displayLockDetail(service, "Queue Event",   serviceImpl.getStrategyQueue().getQueueEventWaiter().getLock(), serviceImpl.getStrategyQueue().getQueueEventWaiter());
        }
    }

    private void displayLockDetail(Service service, String lockName, ReentrantReadWriteLock lock, ConditionWaiter.ResourceWaiter waiter)
    {

        // Widths 21, 9, 6, 7 and 5 follow the header rules; the write waiter column shows the
        // lock's queue length.
        stdout.print( CJIO.formatToLength(service.getName(), 21, true) + " " +
                      CJIO.formatToLength(lockName, 9, true) + " " +
                      CJIO.formatToLength(lock.isWriteLocked()?"Yes":"no", 6, true) + " "+
                      CJIO.formatToLength(lock.getQueueLength()+"", 7, true) + " " +
                      CJIO.formatToLength(lock.getReadLockCount()+"", 5, true)+ " "
                    );

        if (waiter != null)
        {
            stdout.print(CJIO.formatToLength(waiter.getPredicateValue() + "", 9, true) + " ");
            stdout.print(CJIO.formatToLength(waiter.getAcquireCount() + "", 8, true) + " ");
            stdout.print(CJIO.formatToLength(waiter.getFreeCount()+"", 8, true) + "");
        }

        stdout.println();

    }

    private void doServicesHelp()
    {

        CoreProcInfo.UserType userType = CoreProcInfo.USERTYPE_NORMAL;
        // Developers get the developer help variant; other users get the normal one.
        if (CoreProduct.isDeveloper(getUser()))
        {
            userType = CoreProcInfo.USERTYPE_DEVELOPER;
        }
        stdout.println(getServicesHelp(userType));

    }
}
