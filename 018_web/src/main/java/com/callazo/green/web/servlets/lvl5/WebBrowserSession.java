/*
 * Represents one browser window's user session at the "lvl5" UI level. Each instance is stored in
 * the servlet HttpSession under "usersession" plus its id, and requests are resolved back to it
 * through the "wbs" request parameter, checked against the HTTP session id. Instances form
 * parent/child trees: child sessions pass nag time, navigation, downloadable-change, developer,
 * support and equipment-builder calls up to their parent or root, and the root owns the shared
 * discovery cache manager. Per request it checks page-count sequences, keeps a stack of page
 * contexts and rebuilds the data binder for the current location. Teardown runs closeSessions,
 * then expire, then close, which release discovery, binder, message realms and the equipment
 * builder.
 */
package com.callazo.green.web.servlets.lvl5;

import com.callazo.green.addonsupport.web.auth.WebOperator;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJExpiredUserSessionException;
import com.callazo.green.common.CJForcedClosedUserSessionException;
import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJInvalidHttpSessionException;
import com.callazo.green.common.CJInvalidSessionException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.CJSequenceException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.Feature;
import com.callazo.green.core.ccn.CcnDiscoveryException;
import com.callazo.green.core.ccn.SetupPageContext;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.Operator;
import com.callazo.green.core.ui.PlatformUtility;
import com.callazo.green.core.ui.UserSession;
import com.callazo.green.web.InvalidLocationException;
import com.callazo.green.web.Location;
import com.callazo.green.web.LocationRequest;
import com.callazo.green.web.PlatformUserSession;
import com.callazo.green.web.ajax.foundation.MessageRealm;
import com.callazo.green.web.ccn.DiscoveryTableConsumer;
import com.callazo.green.web.commonheader.CommonHeaderManager;
import com.callazo.green.web.coreaccess.PrimitiveAssociator;
import com.callazo.green.web.coreaccess.PrimitiveBinder;
import com.callazo.green.web.discovery.bacnet.DeviceDiscoveryCacheManager;
import com.callazo.green.web.servlets.AbstractServletBase;
import com.callazo.green.web.servlets.CJPageContext;
import com.callazo.green.web.servlets.NavigationHistoryManager;
import com.callazo.green.web.util.ServerFailureReconnect;
import com.callazo.green.web.wizards.WebWizard;

import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

import org.jetbrains.annotations.Nullable;

public class WebBrowserSession extends PlatformUserSession implements HttpSessionBindingListener
{
    private static final CJTrace trace = new CJTrace(WebBrowserSession.class);

    public static final String WBS_KEY_BROWSERSESSION = "com.callazo.browserSession";
    /**
     * Holds an Integer: the highest page count accepted by isCountRepeated, which
     * ensureRequestCurrent then compares for exact equality.
     */
    public static final String WBS_KEY_PAGECOUNT = "com.callazo.pageCount";
    public static final String WBS_KEY_SHOWFACETNAME = "com.callazo.showFacetName";
    public static final String WBS_KEY_SHOWALLOPTIONS = "com.callazo.showAllOptions";

    /**
     * The servlet HTTP session id; it serves as the verification key whenever parent, root or
     * sibling sessions are looked up.
     */
    private String httpSessionId;
	/**
	 * Maps an id to a request token; an empty string marks an acknowledged entry. It is set to
	 * null by close.
	 */
	public Hashtable dbidCache;
    /**
     * Stack of page contexts; pushContext skips pushes that would repeat the top location and
     * facet, and popContext never removes the last entry.
     */
    private NavigationHistoryManager nHM = new NavigationHistoryManager();
    /**
     * Realm id to MessageRealm; every access synchronizes on this map itself.
     */
    private HashMap messageRealms;
    private LocationRequest  explicitLogin;
    /**
     * A child starts with its source's value, and setLastNagTime propagates new values up the
     * parent chain.
     */
    private long lastNagTime;
	private long startTime;
    /**
     * Only a true value is forwarded to parents, so a change made in any child marks the whole
     * ancestor chain.
     */
    boolean downloadableChange = false;
    @Nullable
    WebOperator webOperator;
     /**
      * True only on the root session that started the equipment builder; it blocks repeated starts
      * and decides whether a stop actually shuts it down.
      */
     boolean shutDownEbOnClose = false;
    ServerFailureReconnect failureReconnect;

    /**
     * Builds a root session and then attaches the web operator, whose navigation timeout overrides
     * the operator default.
     */
    public WebBrowserSession(Operator oper, @Nullable WebOperator webOper, String httpSessionId, String ipAddress)
	{
		this(oper, httpSessionId, ipAddress);
        webOperator = webOper;

        // Recalculated here because webOperator was still null while the delegated constructor
        // ran, and getOperatorSpecificNavTimeout reads it.
        recalculateNavigationTimeout();
        failureReconnect = new ServerFailureReconnect(httpSessionId);
    }

    /**
     *  This version is only for use by the creator of the wbs from the physical conn.
     * @param oper
     * @param httpSessionId
     * @param ipAddress
     */
    public WebBrowserSession(Operator oper, String httpSessionId, String ipAddress)
    {
        super(oper, "lvl5", ipAddress);
 	    startTime = new Date().getTime();
        this.httpSessionId = httpSessionId;

        messageRealms = new HashMap();
	    // dbidCache is still null here, so clearCache always creates a fresh table.
	    clearCache();
	    if(trace.general) trace.info("new WebBrowserSession ID=" + getId());

        // Ensure a device discovery cache manager is available to this user session and all its children.
        getDiscoveryCacheManager();
        failureReconnect = new ServerFailureReconnect(httpSessionId);
    }

    /**
     * create an alternate/child WBS instance for the same user/logged into the same
     * session.
     * @param sourceUserSession
     * @param forceNotInteractive
     */
    public WebBrowserSession(WebBrowserSession sourceUserSession, boolean forceNotInteractive)
    {
        // Copies the HTTP session id so that parent and root lookups from the new session are
        // verified against the same HTTP session.
        super(sourceUserSession, forceNotInteractive);
	    startTime = new Date().getTime();
        this.httpSessionId = sourceUserSession.httpSessionId;
        clearCache();
        messageRealms = new HashMap();
        lastNagTime = sourceUserSession.lastNagTime;
        failureReconnect = new ServerFailureReconnect(httpSessionId);
    }

    @Override
    protected int getOperatorSpecificNavTimeout()
    {
        // A web operator's navigation timeout takes precedence over the one the superclass
        // derives.
        if (webOperator != null)
            return webOperator.getNavigationTimeout();
        else
            return super.getOperatorSpecificNavTimeout();
    }

    public long getStartmillis()
    {
        return startTime;
    }

    /**
     * Returns the root user session discovery cache manager.
     *
     * @return  the root user session discovery cache manager
     */
    public DeviceDiscoveryCacheManager getDiscoveryCacheManager()
    {
        try
        {
            // For a session that is not a child, the root is the session itself, so every session
            // in a tree reads and writes the manager in the same root map.
            WebBrowserSession root = getRootWebBrowserSession(getVerificationKey());
            DeviceDiscoveryCacheManager cacheManager = (DeviceDiscoveryCacheManager)root.get("DeviceDiscoveryCacheManager");
            if (cacheManager == null)
            {
                cacheManager = new DeviceDiscoveryCacheManager(root);
                root.put("DeviceDiscoveryCacheManager", cacheManager);
            }

            return cacheManager;
        }
        catch (CJInvalidSessionException e)
        {
            // A broken parent chain yields null rather than an exception, so callers must handle a
            // missing manager.
            return null;
        }
    }

    public String getVerificationKey()
    {
        return httpSessionId;
    }

	/**
	 * Blanks every entry whose token equals ack, which makes notInCache return false for those
	 * ids. Example: {"a"="r7","b"="r8"} with ack "r7" becomes {"a"="","b"="r8"}.
	 */
	public void ackCache(String ack)
	{
		Enumeration en = dbidCache.keys();
		while(en.hasMoreElements())
		{
			String key = (String) en.nextElement();
			String s = (String) dbidCache.get(key);
			if(ack.equals(s))
			{
				dbidCache.put(key,"");
			}
		}
	}

	/**
	 * An existing table is replaced only when it has entries; an already empty table is kept.
	 */
	public void clearCache()
	{
		if(dbidCache == null || !dbidCache.isEmpty())
		{
			dbidCache = new Hashtable();
		}
	}

	/**
	 * Returns true when the id is absent, or when its stored token is non-empty and differs from
	 * testReq. Example: stored "r8" with testReq "r9" gives true, testReq "r8" gives false, and a
	 * blanked "" entry gives false.
	 */
	public boolean notInCache(String id,String testReq)
	{
		String s = (String) dbidCache.get(id);
		if(s == null)
		{
			return true;
		}
		return s.length() > 0 && !s.equals(testReq);
	}

	public void addCache(String id,String testReq)
	{
		dbidCache.put(id,testReq);
	}

    /**
     * Does nothing once the session is inactive; the cleanup steps sit in a try so that a failure
     * is logged and super.close still runs.
     */
    @Override
    public void close()
    {
	    if(isActive())
	    {
		    try
		    {
			    if(trace.general)
			    {
				    long idleSeconds = getNavigationIdleTime() / 1000;
				    trace.info("CLOSING WebBrowserSession ID=" + getId() + " after " + (idleSeconds / 60) + ":" + (idleSeconds %
					    60) + " minutes of inactivity");
			    }
                // in case the users wizzes, cleanup any wizzes referencing this wbs instance
                WebWizard.removeInstance(this);

			    // call cancel on any discover that is ongoing and remove it from the session
			    DiscoveryTableConsumer consumer = null;
			    // Only an active consumer is canceled and removed; an inactive one stays in the
			    // session map.
			    consumer = (DiscoveryTableConsumer) this.get("CCN_DISCOVER_TABLE_CONSUMER");
			    if(consumer!=null && consumer.isActive())
			    {
				    consumer.operationHasBeenCanceled();
				    this.remove("CCN_DISCOVER_TABLE_CONSUMER");
				    consumer = null; // do not want it sitting around for the gc
			    }

                // close the discovery cache.
                DeviceDiscoveryCacheManager cacheManager = null;
                cacheManager = (DeviceDiscoveryCacheManager)this.get("DeviceDiscoveryCacheManager");
                if(cacheManager != null)
                {
                    cacheManager.close();
                    this.remove("DeviceDiscoveryCacheManager");
                    cacheManager = null; // do not want it sitting around for the gc
                }

			    // Mirrors updateBinders: close the associator, unregister its timeline listener,
			    // then release its data session from the timeline.
			    if(primAssociator != null)
			    {
				    primAssociator.close();
                    getTimeline().unregister(primAssociator.getTimelineListener());
                    getTimeline().releaseSession(primAssociator.getCoreDataSession());
                    
				    primAssociator = null;
			    }
			    dbidCache = null;
			    // Passing true closes strong realms as well, and empties the map.
			    closeMessageRealms(true);
			    // Shuts the equipment builder down only if this session started it.
			    stopMyEquipmentBuilder();
		    }
		    catch(Throwable e)
		    {
			    CJProduct.logFault("Could not close WebBrowserSession ", e);
		    }
		    // Outside the try, so the superclass close happens even when a cleanup step threw.
		    super.close();
	    }
    }

    /**
     * Depth-first teardown: each child closes its own children before this session expires itself
     * and drops its HTTP session attribute.
     */
    protected void closeSessions(HttpSession session)
    {
        //close and remove its children
        final List<Integer> childSessionIds = getChildIds();
        Iterator<Integer> it = childSessionIds.iterator();
        while (it.hasNext())
        {
            int id = it.next();
            try
            {
                // A live child removes its own "usersession" attribute at the end of its recursive
                // call.
                WebBrowserSession child = (WebBrowserSession)UserSession.findSession(id);
                child.closeSessions(session);
            } 
		    catch (CJInvalidSessionException e)
            {
                // When the child can no longer be found as a user session, it is taken from the
                // HTTP session attribute instead, and its attribute is removed here.
                WebBrowserSession child = (WebBrowserSession)session.getAttribute("usersession" + id);
                if (child != null)
                {
                    child.closeSessions(session);
                    session.removeAttribute("usersession" + child.getId());
                }
            }
            it.remove();
            removeChildId(id);
        }

        // expire unloads operator preferences and then calls close.
        expire();
        session.removeAttribute("usersession" + getId());
    }

    /**
     * remove all wbs objects from this session that are inactive or, unless they are
     * child sessions, don't have a location
     * @param session
     */
    protected static void deleteInvalidSessions(HttpSession session)
    {
        if(session != null)
        {
            // A separate list of attribute names, so removing attributes while closing sessions
            // does not disturb this iteration.
            List activeSessions = getActiveSessions(session);

            Iterator it = activeSessions.iterator();
            while(it.hasNext())
            {
                String next = (String)it.next();
                WebBrowserSession currWbs = (WebBrowserSession)session.getAttribute(next);
                if (currWbs != null && (!currWbs.isActive() || (currWbs.getContextLocationObject() == null && !currWbs.isAChildSession())))
                    currWbs.closeSessions(session);
            }
        }
    }

    /**
     * Synchronized so that concurrent requests cannot both start the builder. A child forwards the
     * call to its root; the root starts the builder only when the protocol or discovery feature is
     * supported and the operator holds the privilege checked below.
     */
    public synchronized void startEquipmentBuilder(boolean block) throws CcnDiscoveryException
    {
        if(shutDownEbOnClose)						//we've already done it for this user
        {
            return;
        }
        if(isAChildSession())
        {
            try
            {
                ((WebBrowserSession)getRootUserSession()).startEquipmentBuilder(block);
            }
            catch(CJInvalidSessionException e)
            {
                // shouldn't happen if I'm a child
            }
        }
        else if(Feature.CcnProtocol.isSupported() || Feature.OpenDiscovery.isSupported())
        {
            if(operator.hasFunctionalPrivilege(214))	//if I can't do dicovery, why start it?
            {
                shutDownEbOnClose = true;
                SetupPageContext.startUpEquipmentBuilder();
                // With block set, polls every 500 ms until the builder reports ready; interrupts
                // are swallowed, so the loop keeps waiting.
                while(block && !SetupPageContext.isEquipmentBuilderReady())
                {
                    try
                    {
                        Thread.sleep(500);
                    }
                    catch(InterruptedException e)
                    {
                        //doesn't matter
                    }
                }
            }
        }
    }

    /**
     * A child forwards to its root; the root stops the builder only if it started it. The flag is
     * cleared either way.
     */
    public void stopEquipmentBuilder()
    {
        if(isAChildSession())
        {
            try
            {
                ((WebBrowserSession)getRootUserSession()).stopEquipmentBuilder();
            }
            catch(CJInvalidSessionException e)
            {
                // shouldn't happen if I'm a child
            }
        }
        else if(shutDownEbOnClose)							//I'm the parent, but it hasn't been done so go ahead and stop it
        {
            stopMyEquipmentBuilder();
        }
        shutDownEbOnClose = false;
    }

    private void stopMyEquipmentBuilder()
    {
        if(shutDownEbOnClose)
            SetupPageContext.shutdownEquipmentBuilder();
        shutDownEbOnClose = false;
    }

    /**
     * With closeStrong false, only realms that are not strong are closed, as when updateBinders
     * replaces the binder. Keys are collected first and removed afterwards, because removing from
     * the map while iterating its key set would throw ConcurrentModificationException.
     */
    private void closeMessageRealms(boolean closeStrong)
    {
        synchronized(messageRealms)
        {
            if(messageRealms.size() > 0)
            {
                List keysToRemove = new ArrayList();

                for(Iterator iter = messageRealms.keySet().iterator(); iter.hasNext();)
                {
                    Object key = iter.next();
                    MessageRealm realm = (MessageRealm)messageRealms.get(key);
                    if(closeStrong || !realm.isStrong())
                    {
                        realm.close();
                        keysToRemove.add(key);
                    }
                }

                for(Iterator iter = keysToRemove.iterator(); iter.hasNext(); )
                {
                    messageRealms.remove(iter.next());
                }

                if(closeStrong)
                    messageRealms.clear();
            }
        }
    }

    /**
     * Preferences are unloaded through a short-lived data session opened with flag 1; database
     * failures are ignored so that close still runs.
     */
    public void expire()
    {

        // unload the operator preferences

        if (getOperator() != null)
        {
            CoreDataSession cs = null;
            try
            {
                cs = CoreDataSession.open(this, 1);
                getOperator().getPreferences(cs).unloadPreferences(cs);
            }
            catch (CoreDatabaseException e)
            {
                // just eat it
            }
            finally
            {
                if (cs != null) cs.close();
            }
        }

        close();

    }

    public void valueBound(HttpSessionBindingEvent event)
    {
        if(trace.general)
        {
            trace.info("WebBrowserSession [" + getId() + "] BOUND");
        }
    }

    /**
     * Called when this object leaves the HTTP session, including when the session is invalidated.
     * It closes any CoreDataSession values held in this session's own map before closing the
     * session itself.
     */
    public void valueUnbound(HttpSessionBindingEvent event)
    {
        if(trace.general)
            trace.info("WebBrowserSession [" + getId() + "]  UNBOUND");
		//log out of any open coredatasessions
	    for(Enumeration en = elements();en.hasMoreElements();)
	    {
			Object o = en.nextElement();
		    if(o instanceof CoreDataSession)
		    {
				if(trace.general)
					trace.info("Closing CoreDataSession");
				((CoreDataSession)o).close();
		    }
	    }
	    if(isActive()) {close();}
    }

    /**
     * The key holds an Integer; the first call returns "1", the next "2", and so on.
     */
    public String incrementSequence(String key)
    {
        Integer seq = (Integer) get(key);
        if(seq == null)
            seq = new Integer(1);
        else
            seq = new Integer(seq.intValue() + 1);
        put(key, seq);
        return seq.toString();
    }

    public void initSequence(String key)
    {
        Integer seq = new Integer(1);
        put(key, seq);
    }

    /**
     * Expects a String under the key, so it cannot share a key with incrementSequence or
     * initSequence, which store Integers. A non-null test replaces the stored value. The method
     * returns true only when the previous value equals test: stored "5" with test "5" gives true.
     */
    public boolean isRepeatedSequence(String key,String test)
    {
        String seq = (String) get(key);
        if(test != null)
            put(key, test);
        return seq != null && test != null && seq.equals(test);
    }

    /**
     * Returns false for null or non-numeric input, and on the first count seen. The stored count
     * only ever rises. Example with stored 10: new 8 gives a difference of -2, so true and 10 is
     * kept; new 12 stores 12 and returns false; new -995 gives -1005, outside the window, so
     * false.
     */
    public boolean isCountRepeated(String countString) throws NumberFormatException
    {
	    if (countString == null) return false;
        Integer newCount;
        try
        {
            newCount = new Integer(countString);
        }
        catch(NumberFormatException e)
        {
            return false;          //pageCount is no longer a required parameter.
        }

        Integer oldCount = (Integer)get(WBS_KEY_PAGECOUNT);
        if(oldCount == null || newCount.intValue() > oldCount.intValue())
        {
            put(WBS_KEY_PAGECOUNT, newCount);
        }
        if(oldCount == null)
            return false;

        int diff = newCount.intValue() - oldCount.intValue();
        if(diff < 0 && diff >= -1000)   //account for possible tab operations during asynch loads
            return true;
        else
            return false;
    }

    @Override
    public void ensureRequestCurrent(HttpServletRequest req)
    {
        // The check is skipped when ignorePageCount is "true", ignoring case.
        String ignorePageCount = req.getParameter("ignorePageCount");
        if(ignorePageCount != null && "true".equalsIgnoreCase(ignorePageCount))
            return;
        String countString = req.getParameter("pageCount");
        Integer storedCount;
        Integer newCount;
        try
        {
            storedCount = (Integer)get(WBS_KEY_PAGECOUNT);
	        if(countString == null)
		        return;
            newCount = new Integer(req.getParameter("pageCount"));
        }
        catch(NumberFormatException e)
        {
            if(trace.general) trace.error("Couldn't get valid pageCount parameter from request - got \"" + req.getParameter("pageCount") + "\"");
            throw new CJSequenceException("Page Count format error");
        }
        // The request must carry exactly the stored count. Example: stored 10 with request 10
        // passes, and 11 throws a mismatch; a missing stored count also counts as a mismatch.
        if(storedCount != null && storedCount.intValue() == newCount.intValue())
            return;

        throw new CJSequenceException("Page Count Mismatch");
    }

    /**
     * Returns null when the request has no "wbs" parameter; the lookup is not checked against the
     * HTTP session.
     */
    @Nullable
    public static WebBrowserSession findSessionUnchecked(HttpServletRequest req)
    {
        WebBrowserSession result = null;
        String wbsParam = req.getParameter("wbs");

        if (wbsParam != null)
        {
            result = (WebBrowserSession)UserSession.findSessionUnchecked(wbsParam);
        }
        return result;
    }

    /**
     * Resolves the session named by the "wbs" parameter and verifies that it belongs to the
     * request's HTTP session. A missing id raises CJInvalidSessionException, and a non-numeric id
     * raises ServletException.
     */
    @Override
    public PlatformUserSession findSession(HttpServletRequest req) throws ServletException, CJInvalidSessionException
    {
        HttpSession session = getHttpSession(req);
        WebBrowserSession wbs = null;
        try
        {
            String wbsParam = AbstractServletBase.getInternationalParameter(req, "wbs");
            if (wbsParam == null)
                throw new CJInvalidSessionException("missing wbs id");
            int wbsid = Integer.parseInt(wbsParam);
	        if (trace.detail)
	        {
		        trace.info("findSession: wbs=[" + wbsid + "] uri=" + req.getRequestURI() +", query=" + req.getQueryString());
	        }
            wbs = (WebBrowserSession)UserSession.getVerifiedSession(wbsid, session.getId());
        }
        catch(NumberFormatException e)
        {
            throw new ServletException("Error parsing 'wbs' parameter \"" + e.getMessage() + "\"");
        }
        catch(CJExpiredUserSessionException e)
        {
            throw e;
        }
        catch(CJInvalidHttpSessionException e)
        {
            throw e;
        }
        catch(CJInvalidSessionException excp)
        {
            // If the HTTP session id came from a cookie and is still valid, the session was closed
            // from elsewhere; if the cookie id is no longer valid, the HTTP session was replaced,
            // which is reported as a reconnect.
            if(req.isRequestedSessionIdFromCookie())
            {
                if(req.isRequestedSessionIdValid())
                    throw new CJForcedClosedUserSessionException("WebBrowserSession has been forced closed", excp);
                throw new ReconnectedSessionException("Invalid HTTPSessionID", excp);
            }
            throw excp;
        }
        catch(CJException excp)
        {
            throw new ServletException(excp);
        }
        // Only root sessions write the failover file.
        wbs.updateFailoverFile();
        return wbs;
    }

    public static WebBrowserSession verifySession(HttpServletRequest req) throws ServletException, CJInvalidSessionException
    {
        return (WebBrowserSession)findCurrentSession(req);
    }

    /**
     * Returns every attribute name starting with "usersession", whatever the state of the session
     * it names; the result is names, not sessions.
     */
    public static List getActiveSessions(HttpSession session)
    {
        List<String> activeSessions = new ArrayList<String>();
        Enumeration<String> allSessions = session.getAttributeNames();
        while (allSessions.hasMoreElements()) {
           String us = allSessions.nextElement();
            if (us.startsWith("usersession"))
                 activeSessions.add(us);
        }


        return activeSessions;
    }

    @Override
    public void validateRequest(HttpServletRequest request)
    {

        String ignorePageCount = request.getParameter("ignorePageCount");
        if(ignorePageCount != null && "true".equalsIgnoreCase(ignorePageCount))
            return;
        try
         {
             // isCountRepeated rejects counts that fall 1 to 1000 below the highest count seen,
             // for example a resubmitted older page.
             if(isCountRepeated(request.getParameter("pageCount")))
             {
                 if(trace.general) trace.info("Page count sequence error - ignoring this request!");
                 throw new CJSequenceException("Page Count sequence error");
             }
             if(trace.verbose) trace.info("PageCount = " + request.getParameter("pageCount"));
         }
         catch(NumberFormatException e)
         {
             if(trace.general) trace.error("Couldn't get valid pageCount parameter from request - got \"" + request.getParameter("pageCount") + "\"");
             throw new CJSequenceException("Page Count format error");
         }

    }

    /**
     * A request can reach the session's location before any page bound its data, or after the
     * bound data was closed: the location's data is bound then.
     */
    @Override
    public CoreDataSession getCoreDataSession()
    {
        if (!hasAssociator() && isActive())
            updateBinders();
        return super.getCoreDataSession();
    }

    public void updateBinders()
    {
        // Flag 1 is always set, plus 0x10 while the time machine runs and 8 otherwise. Example:
        // time machine off gives 9, on gives 17.
        int flags = 1;
        if (isTimeMachineStarted())
        {
            flags |= 0x10;
        } else
        {
            flags |= 8;
        }

        updateBinders(flags);
    }

    /**
     * Closes the previous associator and its non-strong realms, closes the common header
     * collector, then opens a data session and binds a new PrimitiveBinder to the current
     * location's node. Exceptions are logged and not rethrown.
     */
    private void updateBinders(int dataSessionFlags)
    {
        try
        {
            // Close the old binder
            PrimitiveAssociator associator = getAssociator();
            if (associator != null)
            {
				if(trace.verbose)
					trace.info("closing assoc - " + associator.toString());
                associator.close();
                getTimeline().unregister(associator.getTimelineListener());
                getTimeline().releaseSession(associator.getCoreDataSession());
                closeMessageRealms(false);
            }
            CommonHeaderManager headerMgr = (CommonHeaderManager)get("COMMON_HEADER_MANAGER");
            if (headerMgr != null)
            {
                if (trace.verbose) trace.info("In updateBinders - closing the collector");
                headerMgr.closeCollector();
            }
            CoreDataSession session = CoreDataSession.open(this,dataSessionFlags);
            PrimitiveBinder binder;
            try
            {
                binder = new PrimitiveBinder(getLocationObject().getInstanceLocationNode(session));
            }
            catch(Exception e)
            {
                // The freshly opened data session is closed before rethrowing, so a failed binder
                // does not leave it open.
                session.close();
                throw e;
            }
            // While the time machine runs, the binder is read-only.
            binder.setForceReadOnly(isTimeMachineStarted());
            getTimeline().register(binder.getTimelineListener());
            getTimeline().setupSession(session);
            setAssociator(binder);
        }
        catch(Exception e)
        {
            if(trace.general) trace.error("Failure constructing Location object:" + e.toString(), e);
        }
    }

    public PrimitiveBinder getBinder()
    {
        // Throws ClassCastException if the associator set on this session is not a
        // PrimitiveBinder.
        return (PrimitiveBinder)primAssociator;
    }

    public boolean hasFunctionalPrivilege(int priv)
    {
        // Check the privilege at the current location; without a valid location use the operator's privilege.

        try
        {
            CoreDataSession cs = null;
            try
            {
                cs = CoreDataSession.open(this);
                return getLocationObject().getInstanceLocationNode(cs).hasFuncPriv(priv);
            }
            catch(CoreDatabaseException e)
            {
                // A database failure is raised as a runtime exception and does not fall back to
                // the operator privilege; only an invalid location does that.
                throw new CJRuntimeException("Exception creating coredatasession:" + e.getMessage());
            }
            finally
            {
                if(cs != null)
                    cs.close();
            }
        }
        catch(InvalidLocationException e)
        {
            return getOperator().hasFunctionalPrivilege(priv);
        }
    }

    /**
     * Closes each interactive web browser session whose request came from the given address; child
     * links and HTTP session attributes are left untouched.
     */
    static void killAllSessionsAtAddr(String myAddr)
    {
        Iterator it = UserSession.getAllInteractiveUserSessions().iterator();
        while(it.hasNext())
        {
            UserSession session = (UserSession)it.next();
            if(session instanceof WebBrowserSession)
            {
                WebBrowserSession wbs = (WebBrowserSession)session;
                if(wbs.ipAddressOfRequest.equals(myAddr))
                {
                    wbs.close();
                }
            }
        }
    }

	private void registerWithHttpSession(HttpSession session)
	{
		session.setAttribute("usersession" + getId(),this);
	}

	public static WebBrowserSession createNew(Operator operator, WebOperator webOperator, HttpSession session, HttpServletRequest req)
	{
        if (trace.detail)
            trace.info("About to create wbs for address=" + req.getRemoteAddr() + " with uri=" + req.getRequestURI());
		// The HTTP session id becomes the verification key for every later lookup of this session
		// and its children.
		WebBrowserSession wbs = new WebBrowserSession(operator, webOperator, session.getId(), req.getRemoteAddr());
		wbs.registerWithHttpSession(session);
		return wbs;
	}

	/**
	 * Creates a session from an existing one. With shouldOriginalBeParent false, the copy is
	 * detached: its child flag is cleared, its mapper rebuilt and parentId set to 0, so it becomes
	 * its own root. Otherwise it is added to the original's children, so closeSessions reaches it.
	 */
	public static WebBrowserSession createNew(WebBrowserSession original, boolean shouldOriginalBeParent, HttpServletRequest request, boolean forceNotInteractive)
	{
		WebBrowserSession wbs = null;

	    wbs = new WebBrowserSession(original, forceNotInteractive);
	    // The new session has already been constructed before this check, and an HTTP session must
	    // already exist because none is created here.
	    HttpSession session = request.getSession(false);
		if (session == null)
		{
			throw new CJRuntimeException("No session found.");
		}
        wbs.registerWithHttpSession(session);
		if (!shouldOriginalBeParent)
		{
			wbs.isAChildSession = false;
			wbs.mapper = null;
			wbs.initializeMapper();
			wbs.loadAccessibilityMapper();
			wbs.parentId = 0;
        }
		else
		{
			original.childIds.add(wbs.getId());
		}
	    return wbs;
    }

    /**
     * Binds directly to the current location, without opening a data session or registering with
     * the timeline as updateBinders does.
     */
    public static void createAndSetBinder(WebBrowserSession wbs)
    {
		PrimitiveBinder binder = new PrimitiveBinder(wbs.getCurrentLocation());
        wbs.setAssociator(binder);
        if(trace.verbose) trace.info("just set the associator - " + binder.toString());
        if (trace.verbose) trace.info("Created Primitive Binder");
    }

    /**
	 * Whether the user support (support and remote) applications are enabled for this web browser level.
	 *
	 * @return true if the "lvl5" UI is supported
	 */
	public static boolean isSupportEnabled()
	{
		return PlatformUtility.isUISupported("lvl5");
	}

	@Override
	public String toString()
	{
		Location location = getLocationObject();
		return super.toString() + " - " + (location == null ? "No current location" : location.toString());
	}

	public void broadcastMessage(String messageText)
	{
		getBroadcastManager().setBroadcastMessage(messageText);
	}

	@Override
	protected boolean isSessionValid(HttpSession session)
	{
		// An HTTP session that the client has not yet joined, meaning isNew is true, is treated as
		// invalid.
		if(session.isNew()){return false;}
		return true;
	}

	public long getLastNagTime()
	{
		return lastNagTime;
	}

	/**
	 * Each ancestor sets its own time and recurses further, so the whole parent chain receives the
	 * same kind of update.
	 */
	public void setLastNagTime()
	{
		lastNagTime = CJIO.currentTimeMillis();
		if (isAChildSession)
		{
			try
			{
				WebBrowserSession parentWbs = getParentWebBrowserSession(httpSessionId);
				parentWbs.setLastNagTime();

			}
			catch (CJInvalidSessionException e)
			{
			    trace.error("Could not reset nag time for parent WebBrowserSession");
			}
		}
	}

	public void addContextToStack(Location location, HttpServletRequest request)
	{
		pushContext(new CJPageContext(location,location.getOverridePage(request),request.getParameter("treeName")));
	}

	public void addContextToStack(Location location,String treeName,String overridePage)
	{
		pushContext(new CJPageContext(location,overridePage,treeName));
	}

	/**
	 * Pushes only when the tree location or the facet differs from the top of the stack; an empty
	 * stack always takes the push. If comparing locations throws InvalidLocationException, the new
	 * context counts as the same and is not pushed.
	 */
	private void pushContext(CJPageContext newContext)
	{
		CJPageContext oldContext = nHM.peek();
		boolean differentLocations = false;
		if (oldContext != null)
		{
			Location oldLocation = oldContext.getLocationObject();
			Location newLocation = newContext.getLocationObject();
			try
			{
				differentLocations = (!oldLocation.isTreeLocationEqualTo(newLocation)) || (!oldLocation.getCurrentFacet().equals(newLocation.getCurrentFacet()));
			}
			catch (InvalidLocationException e)
			{
				differentLocations = false;
			}
		}
		else
		{
			differentLocations = true;
		}

		if (differentLocations)
		{
			if (trace.verbose) trace.info("Size of nhm before push: " + nHM.size());

			if (trace.verbose) trace.info("Pushing Context: " + newContext.toString());
	        nHM.push(newContext);

			if (trace.verbose) trace.info("Size of nhm after push: " + nHM.size());
		}

	}

	public void popContext()
	{
		if (trace.verbose) trace.info("Size of nhm before pop: " + nHM.size());

		if (trace.verbose) trace.info("Popping Context: " + nHM.peek().toString());

		// The bottom context is never popped, so at least one context remains once one has been
		// pushed.
		if (nHM.size() > 1)
			nHM.pop();

		if (trace.verbose) trace.info("New Context is: " + nHM.peek());

		if (trace.verbose) trace.info("Size of nhm after pop: " + nHM.size());

	}

	public CJPageContext peekContext()
	{
		return nHM.peek();
	}

	public Location getContextLocationObject()
	{
		CJPageContext ctxt = nHM.peek();
		if(ctxt != null)
		{
			return ctxt.getLocationObject();
		}
		return null;
	}

	public boolean hasOtherContexts()
	{
		if (nHM.size() > 1)
		{
			return true;
		}
		return false;
	}

	/**
	 * Looks only at sessions of exactly this class, excluding subclasses and this instance, and
	 * compares their HTTP session ids ignoring case; sessions with a null id are logged and
	 * skipped.
	 */
	public boolean isHttpSessionUsedByOtherSessions()
	{
		List activeList = UserSession.getAllUserSessions();
		boolean retVal = false;

		for(Iterator iter = activeList.iterator(); iter.hasNext(); )
		{
			UserSession sess = (UserSession)iter.next();
			if(sess.getClass().equals(this.getClass()))
			{
			    WebBrowserSession instance = (WebBrowserSession) sess;
				if(!instance.equals(this))
				{
			        if (instance.getVerificationKey() != null)
			        {
					    if (instance.getVerificationKey().equalsIgnoreCase(httpSessionId))
						{
							retVal = true;
					        break;
					    }
			        }
					else
				        trace.error("While checking if the httpsession used by wbs with ID - " + this.getId() +
		                                   " is also being used by any other web browser " +
		                                   "session, found that the httpsession id for wbs instance with ID - " + instance.getId() + " was null.");
			    }
            }
		}

		return retVal;
	}

	/**
	 * Walks parent links until a session returns itself, which marks the root. Every hop is
	 * verified against locHttpSession, and any invalid link throws.
	 */
	public WebBrowserSession getRootWebBrowserSession(String locHttpSession) throws CJInvalidSessionException
	{
		WebBrowserSession parentWbs = null;
		WebBrowserSession rootWbs	= this;

		parentWbs = getParentWebBrowserSession(locHttpSession);
		while(parentWbs != rootWbs)
		{
			rootWbs = parentWbs;
			parentWbs = rootWbs.getParentWebBrowserSession(locHttpSession);
		}

		return rootWbs;
	}

	public WebBrowserSession getParentWebBrowserSession(String locHttpSessionId) throws CJInvalidSessionException
	{
		// A session that is not a child is its own parent, which is what stops the root walk.
		return (isAChildSession ? (WebBrowserSession)UserSession.getVerifiedSession(parentId, locHttpSessionId) : this);
	}

	/**
	 * After recording its own navigation, sets the same current time on every ancestor; an invalid
	 * link ends the walk.
	 */
	@Override
	public void navigated()
	{
		super.navigated();
		boolean isChild = isAChildSession;
		WebBrowserSession parent = this;
		while(isChild==true)
		{
			if(trace.verbose)
			{
				trace.info("tickling parent");
			}
			try
			{
				parent = parent.getParentWebBrowserSession(httpSessionId);
				isChild = parent.isAChildSession();
				parent.setLastNavigation(CJIO.currentTimeMillis());
			}
			catch (CJInvalidSessionException e)
			{
				isChild = false;
			}
		}
	}

    private void updateFailoverFile()
    {
        if (!isAChildSession())
            failureReconnect.updateFailoverFileIfNeeded();
    }

    /**
     * The activity check and the insert happen under the same lock that closeMessageRealms uses;
     * an existing realm with the same id is replaced without being closed.
     */
    public void addMessageRealm(String realmId, MessageRealm msgRealm)
        throws CJInvalidSessionException
    {

        synchronized(messageRealms)
        {
            if(!isActive())
            {
                throw new CJInvalidSessionException("Can't add message realm. Session is not active");
            }
            messageRealms.put(realmId, msgRealm);
        }
    }

    public MessageRealm getMessageRealm(String realmId)
        throws CJInvalidSessionException
    {
        synchronized(messageRealms)
        {
            if(!isActive())
            {
                throw new CJInvalidSessionException("Can't get message realm. Session is not active");
            }
            return (MessageRealm)messageRealms.get(realmId);
        }
    }

    public void setExplicitLogin(LocationRequest startLoc)
    {
        explicitLogin = startLoc;
    }

    public LocationRequest getExplicitLogin()
    {
        return explicitLogin;
    }

    /**
     * Developer mode lives on the root session; if the parent chain is invalid, the result is
     * false.
     */
    @Override
    public boolean isDeveloper()
    {
        try
        {
            if (this == getRootUserSession())
                return super.isDeveloper();
            return getRootUserSession().isDeveloper();

        }
        catch (CJInvalidSessionException e)
        {
            return false;
        }
    }
    
    @Override
    public void setIsDeveloper(boolean enabled) throws CJInvalidSessionException
    {
        if (this == getRootUserSession())
            super.setIsDeveloper(enabled);
        else
            getRootUserSession().setIsDeveloper(enabled);
    }

    @Override
    public void setIsSupportEnabledFlag(boolean enabled) throws CJInvalidSessionException
    {
        if (this == getRootUserSession())
            super.setIsSupportEnabledFlag(enabled);
        else
            getRootUserSession().setIsSupportEnabledFlag(enabled);
    }

    @Override
    public boolean getIsSupportEnabledFlag()
    {
        try
        {
            if (this == getRootUserSession())
                return super.getIsSupportEnabledFlag();

            return getRootUserSession().getIsSupportEnabledFlag();
        }
        catch (CJInvalidSessionException e)
        {
            return false;
        }
    }

    /**
     * Scheduling is done on the root session; an invalid chain is only printed.
     */
    @Override
    public void scheduleSupportTimeout()
    {
        try
        {
            if (this == getRootUserSession())
                super.scheduleSupportTimeout();
            else
                getRootUserSession().scheduleSupportTimeout();
        }
        catch (CJInvalidSessionException e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void unscheduleSupportTimeout()
    {
        try
        {
            if (this == getRootUserSession())
                super.unscheduleSupportTimeout();
            else
                getRootUserSession().unscheduleSupportTimeout();
        }
        catch (CJInvalidSessionException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * True is passed up through every ancestor, while false changes only this session.
     */
    public void setDownloadableChange(boolean downloadableChange)
    {
        this.downloadableChange = downloadableChange;
        if (downloadableChange && isAChildSession)
        {
            try
            {
                getParentWebBrowserSession(getVerificationKey()).setDownloadableChange(downloadableChange);
            }
            catch (CJInvalidSessionException e)
            {
                //ignore
            }
        }
    }

    public boolean isDownloadableChange()
    {
        // When auto-download is supported without the on-change variant, this returns true
        // whatever the flag holds.
        if (Feature.AutoDownload.isSupported() && !Feature.AutoDownloadOnChange.isSupported())
            return true;
        return downloadableChange;
    }
}
