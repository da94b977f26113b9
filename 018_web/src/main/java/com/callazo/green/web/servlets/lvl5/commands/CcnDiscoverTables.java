/*
 * Starts or cancels table discovery for the control device of the current tree location. The
 * progress consumer is taken from the browser session when one is stored there; otherwise a new
 * one is built with the operator's locale. A discovery run feeds its results into that consumer. A
 * cancel request only marks the consumer as cancelled.
 */
package com.callazo.green.web.servlets.lvl5.commands;

import com.callazo.green.common.CJTrace;
import com.callazo.green.core.ccn.TableDiscovery;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.web.ccn.DiscoveryTableConsumer;

public class CcnDiscoverTables
extends AbstractCommand
{
    private final static CJTrace trace = new CJTrace(CcnDiscoverTables.class);
    public void execute()
    {
        String doDiscovery = request.getParameter("doDiscovery");
        // A missing doDiscovery parameter means discover; any value other than true, compared
        // ignoring case, means cancel.
        if(doDiscovery == null)
        {
            doDiscovery = "true";
        }
        DiscoveryTableConsumer consumer = (DiscoveryTableConsumer)webBrowserSession.get("CCN_DISCOVER_TABLE_CONSUMER");
        if(consumer == null)
        {
            consumer = new DiscoveryTableConsumer(webBrowserSession.getOperator().getUserLocale());
        }

        if(doDiscovery.equalsIgnoreCase("true"))
        {
            CoreNode equipment = webBrowserSession.getCurrentTreeLocation();
            if(trace.verbose)
            {
                trace.info("discovering tables");
            }
            try
            {
                CoreNode controlDevice = null;
                if(equipment.isInCategory(1048576))
                {
                    controlDevice = equipment.getParent();
                }
                else
                {
                    controlDevice = equipment.findMyControlDevice();
                }

                // The device is set on the consumer before the discoverer is built and run.
                consumer.setupDevice(controlDevice);
                TableDiscovery discoverer = new TableDiscovery(webBrowserSession,controlDevice.getPath());
                discoverer.discover(consumer);
            }
            catch(Throwable e)
            {
                // Any Throwable, runtime errors included, is logged and recorded on the consumer.
                // It is then reported to the user with the consumer's attempt-observer text.
                trace.error("Problem discovering tables: ",e);
                consumer.operationHasError(e);
                webBrowserSession.notifyUserOfError(3052,consumer.getAttemptObserver().toString());
            }
        }
        else
        {
            if(trace.verbose)
            {
                trace.info("cancelling discover");
            }
            consumer.operationHasBeenCanceled();
        }
    }
}
