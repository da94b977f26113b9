/*
 * Turns an EventContext into event record requests and replies through the subclass's sendResponse
 * and sendError. The context constructor copies the start id, operator, location and alarm types
 * into an EventRequestContainer. sendGetRequest reads records, and counts when needed, through the
 * session's EventRangeContext before responding. sendUpdateRequest only responds.
 * sendActionRequest stamps the container and queues it on the EventRequestProcessor service before
 * responding.
 */
package com.callazo.green.web.events;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.service.CJServiceRequest;
import com.callazo.green.core.event.CoreEventRecord;
import com.callazo.green.core.event.CoreEventRecordManager;
import com.callazo.green.core.event.CoreEventRecordUnmodifiable;
import com.callazo.green.core.event.EventFilter;
import com.callazo.green.core.event.EventRequestContainer;
import com.callazo.green.serviceframework.Service;
import com.callazo.green.serviceframework.ServiceManager;
import com.callazo.green.web.coreaccess.EventRangeContext;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractEventResponse {
    private static final CJTrace trace = new CJTrace(AbstractEventResponse.class);

    protected EventContext eventContext;

    protected EventRequestContainer container;

    /**
     * Filled only on a get request that needed fresh counts from the database.
     */
    protected int[] countList = null;

    protected List<CoreEventRecordUnmodifiable> eventRecords = null;


    /**
     * Leaves eventContext null, while the get and action requests both read it.
     */
    public AbstractEventResponse(){
        container = new EventRequestContainer();
    }


    public AbstractEventResponse(EventContext eventContext) {
        container = new EventRequestContainer();

        this.eventContext = eventContext;
        container.setRecordID(eventContext.getStartID());

        container.setOperator(eventContext.getSession().getOperator());
        container.setLocationDbid(eventContext.locationDbid);
        container.setEventCategories(eventContext.getAlarmTypes());

    }


    protected abstract void sendResponse() throws CJException ;


    protected abstract void sendError(String message) throws CJException;

    public void sendGetRequest() throws Exception {

        boolean needCountsFromDb = false;
        boolean hasEventRangeContext = EventRangeContext.hasEventRangeContext(eventContext);
        EventRangeContext eventRangeCtx = EventRangeContext.getEventRangeContext(eventContext);

        // Counts are fetched again only when there is no stored range context or the location has
        // changed. Otherwise the counts already held by the range context are kept.
        if (!hasEventRangeContext
                || eventRangeCtx.hasLocationChanged(eventContext)) {
            needCountsFromDb = true;
        }

        // When the range context is not healthy, neither a response nor an error is sent.
        if (eventRangeCtx.isHealthy()) {
            eventRangeCtx.setupContext(eventContext);
            try {
                eventRecords = getRecords(eventRangeCtx.getFilter(), eventContext.getCount());
                if (needCountsFromDb) {
                    countList = getAllCounts(eventRangeCtx.getFilter());
                    eventRangeCtx.setCounts(countList);
                }

                sendResponse();

            } catch (Exception ex) {
                trace.error("Error retrieving event records: ", ex);
                ex.printStackTrace();
                sendError(ex.toString());
            }
        }

    }

    protected List<CoreEventRecordUnmodifiable> getRecords(EventFilter filter, int count)
    {
        // Each record is wrapped in CoreEventRecordUnmodifiable before it is kept.
        List<CoreEventRecord> recs = CoreEventRecordManager.getRecords(filter, eventContext.getCount());
        List<CoreEventRecordUnmodifiable> rval = new ArrayList<CoreEventRecordUnmodifiable>(recs.size());
        for (CoreEventRecord rec : recs) {
            rval.add(new CoreEventRecordUnmodifiable(rec));
        }
        return rval;
    }

    protected int[] getAllCounts(EventFilter filter)
    {
        // The manager fills this six-slot array in place.
        int[] counts = new int[6];
        CoreEventRecordManager.getAllCounts(filter, counts);
        return counts;
    }

    /**
     * Any exception from sendResponse is logged and passed on to the caller.
     */
    public void sendUpdateRequest() throws Exception {
        try
        {
            sendResponse();
        }
        catch(Exception ex) {
            trace.error("Error sending update response: ", ex);
            throw ex;
        }
    }

    public void sendActionRequest() throws Exception
    {
        container.setActionTime(CJIO.currentTimeMillis());
        // Critical and non-critical flags are copied for every action, even when no request is
        // queued.
        container.setAffectCritical(eventContext.isCritical());
        container.setAffectNonCritical(eventContext.isNoncritical());

        if (eventContext.isRequestType()) {
            CJServiceRequest request = new CJServiceRequest(
                    eventContext.getServiceRequestType(),
                    20, container, null);

            Service service = ServiceManager.lookup("EventRequestProcessor");
            // A missing service throws before any response is sent.
            if (service == null)
            {
                throw new Exception("Event Request Service is not running");
            }
            service.putAsyncRequest(request);
            if (eventContext.isWap()) {
                // WAP clients wait two seconds after queuing and before the response is sent. An
                // interrupt just ends the wait early.
                try { Thread.sleep(2000); } catch (Exception ignored) { }
            }
        }

        sendResponse();
    }
}
