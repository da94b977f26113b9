/*
 * Handles AJAX message payloads for primitive submit, update and action requests. It picks a
 * handler by the payload's root element name and wraps the handler's script output in a single
 * CdataElementResponse. The user session and managers are bound from the WebBrowserSession at
 * construction, and bound again before each submit or update. The package-private setupRegistrant
 * overloads let them be supplied directly instead. Calls to process are serialized on a private
 * lock object, so rebinding and the lazy creation of the action handler happen one request at a
 * time.
 */
package com.callazo.green.web.ajax.registrants;

import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreNodeDeletedException;
import com.callazo.green.core.ui.UserSession;
import com.callazo.green.web.ajax.foundation.Registrant;
import com.callazo.green.web.ajax.payload.CdataElementResponse;
import com.callazo.green.web.ajax.payload.MessagePayload;
import com.callazo.green.web.commonheader.CommonHeaderManager;
import com.callazo.green.web.commonheader.StatusUpdateManager;
import com.callazo.green.web.coreaccess.ContentSubmitManager;
import com.callazo.green.web.coreaccess.ContentUpdateManager;
import com.callazo.green.web.coreaccess.PrimitiveBinder;
import com.callazo.green.web.coreaccess.primitive.ActionHandler;
import com.callazo.green.web.coreaccess.primitive.ActionHandlerImpl;
import com.callazo.green.web.coreaccess.primitive.PrimitiveSubmitHandler;
import com.callazo.green.web.coreaccess.primitive.PrimitiveUpdateHandler;
import com.callazo.green.web.coreaccess.primitive.SessionRequest;
import com.callazo.green.web.coreaccess.primitive.SessionRequestImpl;
import com.callazo.green.web.coreaccess.primitive.SubmitRequest;
import com.callazo.green.web.coreaccess.primitive.UpdateRequest;
import com.callazo.green.web.coreaccess.primitive.XmlSubmitRequestImpl;
import com.callazo.green.web.coreaccess.primitive.XmlUpdateRequestImpl;
import com.callazo.green.web.servlets.lvl5.WebBrowserSession;
import com.callazo.green.web.servlets.lvl5.util.JscriptMsgList;

import java.util.ArrayList;
import java.util.List;

public class PrimitiveRegistrant extends Registrant
{
    private final static CJTrace trace = new CJTrace(PrimitiveRegistrant.class);
    /**
     * Lock held for the whole of process, so concurrent payloads for this registrant run one after
     * another.
     */
    private Object mutex = new Object();
    UserSession us;
    ContentSubmitManager submitManager = null;
    ContentUpdateManager updateManager = null;
    StatusUpdateManager statusManager = null;
    ActionHandler actionHandler = null;


    /**
     * Null means the submit handler decides busyness itself; a non-null value is returned as-is by
     * the overridden isTooBusyToAcceptChanges in handlePrimitiveSubmit.
     */
    private Boolean isBusy = null;
	/**
	 * Constructs a Primtive subclass of Registrant with a new set of primitive submit
	 * content update, and common header hmanagers.
	 * 
	 * @param wbs A live WebBrowserSession to be associated with this Registrant
	 */
    public  PrimitiveRegistrant(WebBrowserSession wbs){
        super(wbs);

        // With a null session nothing is bound, so us and the managers stay null until a
        // setupRegistrant overload is called.
        if(wbs != null) setupRegistrant(wbs);
    }

    // alternate constructor that fixes the busy state reported by submit handlers
    PrimitiveRegistrant(WebBrowserSession wbs, Boolean isBusy){
        this(wbs);
        // Set after the delegating constructor, which never reads it, so it only affects later
        // submits.
        this.isBusy = isBusy;
    }

	private void setupRegistrant(WebBrowserSession wbs)
    {
        // The binder serves as both submit and update manager, and the status manager is whatever
        // the session holds under COMMON_HEADER_MANAGER, cast to CommonHeaderManager.
        setupRegistrant(wbs, wbs.getBinder(), wbs.getBinder(), (CommonHeaderManager)wbs.get("COMMON_HEADER_MANAGER"), new ActionHandlerImpl());
    }

    void setupRegistrant (UserSession us, ContentSubmitManager submitManager, ContentUpdateManager updateManager, StatusUpdateManager headerManager)
    {
        setupRegistrant(us, submitManager, updateManager, headerManager, new ActionHandlerImpl());
    }

	/**
	 * Stores the collaborators without checks; us must be non-null because every submit calls
	 * us.navigated() and traced requests read its id.
	 */
	void setupRegistrant (UserSession us, ContentSubmitManager submitManager, ContentUpdateManager updateManager, StatusUpdateManager headerManager, ActionHandler actionHandler)
    {
        if(trace.verbose) trace.info("Setting up PrimitiveRegistrant for wbs id=" + us.getId());
        this.us = us;
        this.submitManager = submitManager;
        this.updateManager = updateManager;
        this.statusManager = headerManager;
        this.actionHandler = actionHandler;
    }

	/**
	 * Processes new MessagePayloads with a SubmitPrimitiveHandler, UpdatePrimitiveHandler, or ActionHandler as appropriate. 
	 * Each handler typically returns a response immediately.
	 * 
	 * @param requestPayload A new payload containing a request
	 * @return A list of responses to the payload (typically containing a single CdataElementResponse)
	 * 
	 * @throws RuntimeException if the root element of the payload is not recognized
	 * @see CdataElementResponse
	 */
	@Override
	public List<CdataElementResponse> process(MessagePayload requestPayload)
    {
        synchronized (mutex)
        {
            if (trace.verbose) trace.info("In process() in PrimitiveRegistrant for wbs id=" + us.getId());
            
            CdataElementResponse jsBlock = null;
            List<CdataElementResponse> messagePayloads = new ArrayList<CdataElementResponse>();
            // Only the qualified root name selects the handler, e.g. a root named PRIMITIVE_UPDATE
            // goes to handlePrimitiveUpdate.
            String rootName = requestPayload.getContentRoot().getQualifiedName();
            // A null name returns the empty list without calling any handler.
            if(rootName != null)
            {
                if(rootName.equals("PRIMITIVE_SUBMIT"))
                {
                    jsBlock = handlePrimitiveSubmit(requestPayload);
                }
                else
                if(rootName.equals("PRIMITIVE_UPDATE"))
                {
                    jsBlock = handlePrimitiveUpdate(requestPayload);
                }
                else
                if(rootName.equals("ACTION_REQUEST"))
                {
                    jsBlock = handleActionRequest(requestPayload);
                }
                else
                {
                    // Unrecognized roots abort the request instead of yielding an empty list.
                    throw new RuntimeException("invalid tag");
                }
                // The update handler returns null for a deleted node or a dropped ZombieException,
                // which leaves the list empty.
                if(jsBlock != null)
                {
                    messagePayloads.add(jsBlock);
                }
            }
            return messagePayloads;
        }
	}

    private CdataElementResponse handlePrimitiveSubmit(MessagePayload requestPayload)
    {
        if (trace.verbose) trace.info("Handling submit request in PrimitiveRegistrant for wbs id=" + us.getId());

        JscriptMsgList list = new JscriptMsgList();
        SubmitRequest req = new XmlSubmitRequestImpl(requestPayload.getContentRoot());
        final PrimitiveSubmitHandler handler;
        // When isBusy is null the stock handler is used; otherwise the anonymous subclass reports
        // the fixed value, e.g. Boolean.TRUE makes isTooBusyToAcceptChanges answer true for every
        // submit.
        if ( isBusy == null ) 
            handler = new PrimitiveSubmitHandler(req);
        else
            handler = new PrimitiveSubmitHandler(req) {    // using an anonymous subclass to override isTooBusyToAcceptChanges
                 @Override
                 protected boolean isTooBusyToAcceptChanges()
                 {
                     return isBusy;
                 }
            };

        // Rebinding from the live session replaces any managers injected through the
        // package-private overloads whenever wbs is set.
        if(wbs != null) setupRegistrant(wbs);
        
        us.navigated();
        handler.submitValues(submitManager, updateManager, us, list);

        // Whatever messages the handler appended to list become the CDATA text of the response.
        return new CdataElementResponse(list.toString());
    }
    
    private CdataElementResponse handlePrimitiveUpdate(MessagePayload requestPayload)
    {
        if (trace.verbose) trace.info("Handling update request in PrimitiveRegistrant for wbs id=" + us.getId());

        JscriptMsgList list = new JscriptMsgList();
        UpdateRequest req = new XmlUpdateRequestImpl(requestPayload.getContentRoot());
        PrimitiveUpdateHandler handler = new PrimitiveUpdateHandler(req);

        if(wbs != null) setupRegistrant(wbs);
        
        try
        {
            // The returned list replaces the empty one created above.
            list = handler.getUpdates(updateManager, statusManager);
                return new CdataElementResponse(list.toString());
        }
        catch (CJRuntimeException ex)
        {
            // A deleted node yields no response rather than an error.
            if (ex instanceof CoreNodeDeletedException)
            {
                if (trace.verbose)
                    trace.info("Handling CoreNodeDeletedException in PrimitiveRegistrant for wbs id=" + us.getId());
                // fall through and return null
            }
            else if (ex instanceof CoreDataSession.ZombieException && wbs != null)
            {
                // rethrow only if there is a binder and it is healthy with regard to the dead session
                PrimitiveBinder pb = wbs.getBinder();
                // A ZombieException is rethrown only when the binder exists and is healthy for the
                // dead session; otherwise it is dropped and null is returned. With no browser
                // session the condition above is false, so the final else rethrows it.
                if (pb != null && pb.isHealthy(((CoreDataSession.ZombieException)ex).getDeadSession()))
                    throw ex;
            }
            else throw ex; // anything else, rethrow it
        }
        return null;
    }

    private CdataElementResponse handleActionRequest(MessagePayload requestPayload)
    {
        if (trace.verbose) trace.info("Handling action request in PrimitiveRegistrant for wbs id=" + us.getId());

        SessionRequest req = new SessionRequestImpl(requestPayload.getContentRoot());

        // Action requests do not rebind from the session, so a null handler left by
        // setupRegistrant is replaced here with a default one.
        if(actionHandler == null)
        {
            actionHandler = new ActionHandlerImpl();
        }
        // The handler receives the browser session itself, which may be null, rather than the
        // stored user session.
        JscriptMsgList list = actionHandler.processAction(req, wbs);

        return new CdataElementResponse(list.toString());
    }
}
