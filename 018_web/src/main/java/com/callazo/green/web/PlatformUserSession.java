/*
 * Holds one user's web navigation state: a Location updated from incoming requests, plus a
 * per-action memory of the last request that fills gaps in later requests and picks default
 * facets. A session may be a child built from a parent, sharing its broadcast manager and
 * accessibility mapper, copying its location and last request, and forwarding logging,
 * notifications, show-logic and timeline access up the parent chain. Static helpers find the
 * session in the HTTP session; close frees the action set cache and, for non-child sessions, the
 * mapper and event range context.
 */
package com.callazo.green.web;

import com.callazo.green.addonsupport.web.ActionSetInvalidator;
import com.callazo.green.common.BroadcastManager;
import com.callazo.green.common.BroadcastNotificationHandler;
import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJExpiredUserSessionException;
import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJInvalidHttpSessionException;
import com.callazo.green.common.CJInvalidSessionException;
import com.callazo.green.common.CJMissingUserSessionException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.CJSyncTimeoutException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.web.UrlBean;
import com.callazo.green.core.data.CoreBooleanNode;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreIntegrityException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.Operator;
import com.callazo.green.core.main.Core;
import com.callazo.green.core.main.CoreProduct;
import com.callazo.green.core.ui.UserSession;
import com.callazo.green.web.actionset.Action;
import com.callazo.green.web.actionset.ActionCategory;
import com.callazo.green.web.actionset.ActionInstance;
import com.callazo.green.web.actionset.ActionSet;
import com.callazo.green.web.actionset.ActionSetCache;
import com.callazo.green.web.actionset.Facet;
import com.callazo.green.web.coreaccess.EventRangeContext;
import com.callazo.green.web.coreaccess.PrimitiveAssociator;
import com.callazo.green.web.servlets.lvl5.WebBrowserSession;
import com.callazo.green.web.timemachine.TimeMachine;
import com.callazo.green.web.timemachine.Timeline;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.jetbrains.annotations.NotNull;

/**
 * Subclasses must supply findSession, which picks the session matching a request, plus
 * isSessionValid and validateRequest.
 */
public abstract class PlatformUserSession extends UserSession
	implements BroadcastNotificationHandler, ActionSetInvalidator
{
	private final static CJTrace trace = new CJTrace(PlatformUserSession.class);

	protected boolean isAChildSession = false;
	/**
	 * Set only by the copying constructor; other sessions keep the int default 0. Log forwarding,
	 * getRootUserSession and closeChildUserSessions read it.
	 */
	protected int parentId;

	public static final String KEY_MBREFNAME = "com.callazo.mbrefname";

	/**
	 * The copying constructor hands the parent's instance to the child, so a parent and its
	 * children share one broadcast manager.
	 */
	private BroadcastManager broadcastManager;

	/**
	 * Loads the mapper's geographic tree and then its network tree off the constructing thread.
	 * getAccessibilityMapper and waitForMappingToStop join this thread, so readers get the mapper
	 * after both loads end. An expression failure is logged, reported through Core.fatalError,
	 * then rethrown unchecked, which ends this thread rather than reaching the code that started
	 * it.
	 */
	private static class AccessibilityThread extends Thread {

		AccessibilityMapper mapper = null;

		public AccessibilityThread(AccessibilityMapper mapper) {
			this.mapper = mapper;
		}

		public void run() {
			try {
				if(mapper != null) {
					mapper.loadMapWithTree(mapper.getRoot().evalToNode("/trees/geographic"), 1);
					mapper.loadMapWithTree(mapper.getRoot().evalToNode("/trees/network"), 2);
				}
			} catch (CoreExpressionException e) {
				trace.error("mapper could not map tree ", e);
				Core.fatalError("mapper could not map tree", e);
				throw new CJRuntimeException("mapper could not map tree: "+e.getMessage());
			}
		}
	}

	/**
	 * Set only through setEventRangeContext; copied child sessions start with null, and close
	 * releases it only on non-child sessions.
	 */
	protected EventRangeContext evtRngCxt;
	protected PrimitiveAssociator primAssociator;

	/**
	 * A non-child session creates its own; a child reuses the parent's, so only the non-child
	 * session closes it.
	 */
	protected AccessibilityMapper mapper;
	protected AccessibilityThread accessThread;
	/**
	 * Each session has its own, children included; it is registered on this session's timeLine
	 * when created, and close unregisters it and sets it to null, after which actionSetChanged
	 * ignores changes.
	 */
	protected ActionSetCache actionSetCache;

	/**
	 * Both constructors assign a new Location, and getLocationWithCount synchronizes on it.
	 */
	private Location location;
	/**
	 * Most recent cached request that named an action; getDefaultFacet for an ActionSet starts
	 * from it, and the copying constructor passes it to the child.
	 */
	private LocationRequest lastUserRequest;
	/**
	 * Maps an action name to the last request seen for that action; updateUserRequestCashe fills
	 * it and the getDefaultFacet overloads read it to restore category, instance and facet.
	 */
	private Map userRequestsForAnyAction;

	protected boolean isNew;

	protected String ipAddressOfRequest;

	public Location getLocationObject() {
		// Logs but still returns null when no location is set, so callers must tolerate null.
		if (location == null) trace.error("getLocationObject had no location");
		return location;
	}

	public Location getLocationWithCount(int count, long millisToWait) throws CJSyncTimeoutException {
		// The monitor is the Location object, which both constructors set. Waits repeat until the
		// count matches or the time is used up, and a mismatch after that throws
		// CJSyncTimeoutException. A millisToWait of 0 waits until the count matches.
		synchronized (location) {
			try {
				// A negative millisToWait puts the deadline in the past, so the loop exits at once
				// and a mismatched count throws straight away.
				long deadline = System.currentTimeMillis() + millisToWait;
				if (location.getCount() != count) {
					if (trace.detail)
						trace.info("initial location not available, starting wait for wbs=" + getId());
				}
				while (location.getCount() != count) {
					// Example: with millisToWait 500 and a wake after 200 ms, the next wait lasts
					// the remaining 300 ms; once the remaining time reaches 0 or less the loop
					// breaks and the check below throws.
					long remaining = millisToWait == 0 ? 0 : deadline - System.currentTimeMillis();
					if (millisToWait != 0 && remaining <= 0)
						break;
					//there will be plenty of notifications that don't have the count we are looking for, so
					//waits may return early, and the loop waits again for the time that is left
					location.wait(remaining);
				}
			} catch (InterruptedException e) {
				// An interrupt while waiting becomes an unchecked CJRuntimeException rather than a
				// timeout.
				trace.error("Unexpected exception in getLocationWithCount", e);
				throw new CJRuntimeException("Unexpected exception", e);
			}
			if (location.getCount() != count) {
				trace.error("Location with count of " + count + " not found in " + millisToWait + " milliseconds for wbs=" + getId() + ", " + toString());
				throw new CJSyncTimeoutException("Location with count of " + count + " not found in " + millisToWait + " milliseconds for wbs=" + getId());
			} else
				if (trace.detail) trace.info("location #" + count + " found for wbs=" + getId());
		}

		return location;
	}
	protected PlatformUserSession(Operator oper, String uiType, String ipAddress)
	{
		// Fields are set before the cache, mapper and loading thread start, and
		// fireSessionActivated runs last, once the session is set up. Mapping runs in the
		// background, so the constructor can return before it ends.
		super(oper, uiType, true, true, false);
		evtRngCxt = null;
		primAssociator = null;
		actionSetCache = null;
		broadcastManager = new BroadcastManager();

		location = new Location();
		userRequestsForAnyAction = new HashMap();
		isNew = true;
		ipAddressOfRequest = ipAddress;
		initializeActionSetCache();
		initializeMapper();
		loadAccessibilityMapper();
        fireSessionActivated();
	}

	protected PlatformUserSession(PlatformUserSession sourceUserSession, boolean forceNotInteractive)
	{
		// A forceNotInteractive of true makes the child non-interactive whatever the parent is;
		// otherwise the parent's interactive flag is copied.
		super(sourceUserSession.getOperator(), sourceUserSession.getUIType(), forceNotInteractive? false:sourceUserSession.isInteractive(), true, false);

		evtRngCxt = null;
		primAssociator = null;
		actionSetCache = null;
		broadcastManager = sourceUserSession.broadcastManager;

		// A new Location copied from the parent, so the child starts at the parent's place but
		// waits on and updates its own object.
		location = new Location(sourceUserSession.getLocationObject());
		userRequestsForAnyAction = new HashMap();
		isNew = true;
		parentId = sourceUserSession.getId();
		isAChildSession = true;
		ipAddressOfRequest = sourceUserSession.ipAddressOfRequest;
		initializeActionSetCache();
		lastUserRequest = sourceUserSession.lastUserRequest;
		// Seeds the per-action map with the parent's last request, so the child's first default
		// facet choices follow where the parent was.
		if (lastUserRequest != null && lastUserRequest.getUrlBean().getAction() != null)
			userRequestsForAnyAction.put(lastUserRequest.getUrlBean().getAction(), lastUserRequest);
		// getAccessibilityMapper joins the parent's loading thread, so building a child blocks
		// until the parent's mapping ends; the child starts no loading thread of its own.
		mapper = sourceUserSession.getAccessibilityMapper();
        fireSessionActivated();
	}

	public EventRangeContext getEventRangeContext()
	{
		return evtRngCxt;
	}


	protected void initializeActionSetCache() {
		// Registers on this session's own timeLine field rather than on getTimeline(), and close
		// unregisters from that same field.
		actionSetCache = new ActionSetCache();
		timeLine.register(actionSetCache);
	}

	public void initializeMapper() {
		try {
			// An existing mapper is kept; a CJException becomes an unchecked CJRuntimeException
			// carrying only the message.
			if (mapper == null)	mapper = new AccessibilityMapper(this);
		} catch (CJException e) {
			throw new CJRuntimeException(e.getMessage());
		}
	}

	public void loadAccessibilityMapper() {
		// With security domains off or no mapper, no thread starts and waitForMappingToStop
		// returns at once.
		if ((mapper != null) && Operator.securityDomainsEnabled()){
			accessThread = new AccessibilityThread(mapper);
			accessThread.start();
		}
	}

	public AccessibilityMapper getAccessibilityMapper() {
		waitForMappingToStop();
		return mapper;
	}

	public void waitForMappingToStop() {
		if(Operator.securityDomainsEnabled() && accessThread != null) {
			try {
				// join also returns when run ended by throwing, so a failed load still lets
				// callers go on with a partly loaded mapper.
				accessThread.join();
			} catch (InterruptedException e) {
				//if we are interrupted then let's just return
			}
		}
	}

	public void setEventRangeContext(EventRangeContext evtRngCxt)
	{
		this.evtRngCxt = evtRngCxt;
	}

	public String toString() {
		return getDisplayName() + "[" + getUITypeString() + "]";
	}

	public PrimitiveAssociator getAssociator()
	{
		return primAssociator;
	}

	public ActionSetCache getActionSetCache() {
		return actionSetCache;
	}

	protected void setActionSetCashe(ActionSetCache cache) {
		// Only swaps the reference; neither the old nor the new cache is registered with or
		// removed from the timeline here.
		actionSetCache = cache;
	}

	public String getIPAddress()
	{
		return ipAddressOfRequest;
	}

	public void setAssociator(PrimitiveAssociator primAssociator)
	{
		this.primAssociator = primAssociator;
		// primAssociator must be non-null, since its node is read at once to move the superclass's
		// current location there.
		super.setCurrentLocation(this.primAssociator.getNode());
	}

	protected abstract boolean isSessionValid(HttpSession session);
	public abstract void validateRequest(HttpServletRequest request);
	
	/**
	 * Finds a stored session, lets the subclass pick the one matching this request through
	 * findSession, and rejects it if expired; a missing HTTP session, a missing stored session and
	 * expiry each end in an exception.
	 */
	public static PlatformUserSession findCurrentSession(HttpServletRequest request) throws CJInvalidSessionException, ServletException
	{
		PlatformUserSession sess = findAnySession(request);

		getHttpSession(request);

		PlatformUserSession currentSess = sess.findSession(request);

		if (currentSess.isExpired()) {
			trace.error("Could not find current user session.  It has expired or doesn't exist.");
			throw new CJExpiredUserSessionException("Your login has expired (probably due to lack of activity). Please login again.");
		}

		return currentSess;
	}

	public static PlatformUserSession findAnySession(HttpServletRequest request) throws CJInvalidSessionException {
		HttpSession session = getHttpSession(request);

		PlatformUserSession sess = null;
		// Takes the first attribute, in the container's enumeration order, whose name starts with
		// "usersession"; if several exist, that order decides which wins. The cast assumes such an
		// attribute holds a PlatformUserSession.
		Enumeration attributes = session.getAttributeNames();
		while (attributes.hasMoreElements()) {
			String nextAttribute = (String) attributes.nextElement();
			if (nextAttribute.startsWith("usersession")) {
				sess = (PlatformUserSession) session.getAttribute(nextAttribute);
				break;
			}
		}

		if (sess == null) {
			trace.error("Could not find current user session.  It doesn't exist.");
			throw new CJMissingUserSessionException("Your login has become invalid for some reason. Please login again.");
		}
		return sess;
	}

	public static HttpSession getHttpSession(HttpServletRequest request) throws CJInvalidSessionException {
		// getSession(false) does not create a session, so a request without one is rejected
		// instead of getting a new empty session.
		HttpSession session = request.getSession(false);
		if (session == null)
		{
			@SuppressWarnings({"ThrowableInstanceNeverThrown"})
			CJInvalidHttpSessionException e = new CJInvalidHttpSessionException("Unable to verify that you are logged in.  Please login again.");
			trace.error("HttpSession is null - Unable to verify that user is logged in", e);
			throw e;
		}
		return session;
	}

	public BroadcastManager getBroadcastManager() {
		return broadcastManager;
	}

	public abstract PlatformUserSession findSession(HttpServletRequest request) throws ServletException, CJInvalidSessionException;

	public CoreNode getCurrentTreeLocation()
	{
		try
		{
			// getCoreDataSession gives null when there is no healthy associator; an
			// InvalidLocationException is logged and turned into a null result.
			return getLocationObject().getTreeLocationNode(getCoreDataSession());
		}
		catch (InvalidLocationException ex)
		{
			trace.error("Problem getting current tree location", ex);
			return null;
		}
	}


	public CoreNode getCurrentLocation()
	{
		try
		{
			// Resolves the instance node the same way; failures likewise give null.
			return getLocationObject().getInstanceLocationNode(getCoreDataSession());
		}
		catch (InvalidLocationException ex)
		{
			trace.error("Problem getting current location", ex);
			return null;
		}
	}

	public CoreDataSession getCoreDataSession()
	{
		CoreDataSession cs = null;
		// Null when no associator is set or it reports itself unhealthy.
		if (hasAssociator())
			cs = getAssociator().getCoreDataSession();
		return cs;
	}

	public boolean hasAssociator()
	{
		return (primAssociator != null && primAssociator.isHealthy());
	}

	public Location updateLocation(HttpServletRequest request) throws InvalidLocationException, InvalidActionSetException
	{
		return updateLocation(new LocationRequest(request));
	}

	public Location updateLocation(LocationRequest locationRequest) throws InvalidLocationException, InvalidActionSetException
	{
		// The same object as the location field, fetched through the logging getter.
		Location location = getLocationObject();

		if (trace.detail) trace.info("Parsed locationRequest=" + locationRequest.toString() + " for wbs=" + getId());
		// The location is updated with the request as received; only afterwards does the cache
		// fill gaps in its UrlBean and store it, so if update throws nothing is cached.
		location.update(locationRequest, this, true);
		updateUserRequestCashe(locationRequest);
		return location;
	}

	public void refreshLocationWithNewActionSet() throws InvalidLocationException, InvalidActionSetException {
		// The Location recomputes its facet for the current action set and returns a request
		// describing the result, which is then remembered like a user request.
		LocationRequest locRequest = getLocationObject().updateCurrentFacet(this);
		updateUserRequestCashe(locRequest);
	}

	private void updateUserRequestCashe(LocationRequest locRequest) {
		UrlBean urlBean = locRequest.getUrlBean();
		//If we get anything other than a full action, we don't cache it as we won't know for sure what action it is being requested for.
		if (urlBean.getAction() != null) {
			// Traced: the last request for action A had category C1, instance I1, facet F1. A new
			// A request with no category, instance or facet gets C1, I1 and F1. One with category
			// C2 keeps C2 and its own instance but still takes F1 if it had no facet. One with C1
			// and instance I2 keeps I2.
			LocationRequest lastRequestForThisAction = (LocationRequest) userRequestsForAnyAction.get(urlBean.getAction());
			if (lastRequestForThisAction != null) {
				UrlBean lastUrlBean = lastRequestForThisAction.getUrlBean();
				if (urlBean.getActionCategory() == null || urlBean.getActionCategory().equals(lastUrlBean.getActionCategory()))
				{
					urlBean.setActionCategory(lastUrlBean.getActionCategory());
					if (urlBean.getActionInstance() == null || urlBean.getActionInstance().equals(lastUrlBean.getActionInstance()))
					{
						urlBean.setActionInstance(lastUrlBean.getActionInstance());
					}
				}
				if (urlBean.getFacet() == null)
				{
					urlBean.setFacet(lastUrlBean.getFacet());
				}
			}
			// The filled-in request replaces the earlier entry for this action and also becomes
			// lastUserRequest.
			userRequestsForAnyAction.put(urlBean.getAction(), locRequest);
			lastUserRequest =  locRequest;
			if (trace.verbose) trace.info("userRequestsForAnyAction: Adding "+locRequest);
		}
	}
	
	public boolean isNew() {
		return isNew;
	}

	public void setOld() {
		isNew = false;
	}

	public void close() {
		//no need to close more than once
		if(isActive()) {

			// A WebBrowserSession does not close sessions copied from it; any other session closes
			// its children first, and each child's close repeats this for its own children.
			if (!(this instanceof WebBrowserSession)) {
				closeChildUserSessions();
			}

			// Any Throwable while releasing resources is logged, so super.close still runs.
			try {
				if (actionSetCache != null) {
					actionSetCache.close();
					timeLine.unregister(actionSetCache);
					actionSetCache = null;
				}

				// this data should be shared by the parent session so
				// only close it for the parent
				if(!isAChildSession) {
					if (mapper != null) {
						mapper.close();
						mapper = null;
					}

					if (evtRngCxt != null) {
						if (trace.general) trace.info("Closing EventRangeContext");
						evtRngCxt.close();
						evtRngCxt = null;
					}
				}
			} catch (Throwable e) {
				CJProduct.logFault("Could not close PlatformUserSession ", e);
			}

			super.close();
		}
	}

	private void closeChildUserSessions() {
		List childSessions = getAllUserSessions();
		Iterator it = childSessions.iterator();
		while(it.hasNext()) {
			UserSession us = (UserSession)it.next();
			//we know that the list contains all sessions, but we only want to
			// close our children here, so we check to make sure
			// we only close our progeny
			if(us instanceof PlatformUserSession) {
				if(this.getId() == ((PlatformUserSession)us).getParentId()) {
					us.close();
				}
			}
		}
	}

	/**
	 * Walks down from the action set: if lastUserRequest names an action found in newActionSet,
	 * getDefaultFacet for that Action descends through category and instance in the same way. Each
	 * level uses its fallback facet when the remembered name is not found there, and
	 * getLastRequestedFacet may then swap in the facet last requested for that action.
	 */
	public Facet getDefaultFacet(ActionSet newActionSet, CoreNode locationCoreNode)
	{
		Facet facet = null;
		if (lastUserRequest != null && lastUserRequest.getUrlBean().getAction() != null)
		{
			Action action = newActionSet.getActionByName(lastUserRequest.getUrlBean().getAction(), locationCoreNode);
			if (action != null)
			{
				facet = getDefaultFacet(action, locationCoreNode);
			}
		}
		if (facet == null)
			facet = newActionSet.getFallbackFacet(locationCoreNode);

		return getLastRequestedFacet(facet, lastUserRequest, locationCoreNode);
	}


	public Facet getDefaultFacet(Action newAction, CoreNode locationCoreNode)
	{
		Facet facet = null;
		// Only the remembered request for this same action name steers the choice.
		LocationRequest lastRequestForThisAction = (LocationRequest) userRequestsForAnyAction.get(newAction.getName());
		if (lastRequestForThisAction != null && lastRequestForThisAction.getUrlBean().getActionCategory() != null)
		{
			ActionCategory actionCategory = newAction.getActionCategoryByName(lastRequestForThisAction.getUrlBean().getActionCategory(), locationCoreNode);
			if (actionCategory != null)
			{
				facet = getDefaultFacet(actionCategory, locationCoreNode);
			}
		}
		if (facet == null)
			facet = newAction.getFallbackFacet(locationCoreNode);

		return getLastRequestedFacet(facet, lastRequestForThisAction, locationCoreNode);
	}


	public Facet getDefaultFacet(ActionCategory newActionCategory, CoreNode locationCoreNode)
	{
		Facet facet = null;
		String actionKey = newActionCategory.getParentAction().getName();
		// The map is keyed by action name, so the remembered request is found through the
		// category's parent action.
		LocationRequest lastRequestForThisAction = (LocationRequest) userRequestsForAnyAction.get(actionKey);
		if (lastRequestForThisAction != null && lastRequestForThisAction.getUrlBean().getActionCategory() != null)
		{
			ActionInstance actionInstance = newActionCategory.getActionInstanceByName(lastRequestForThisAction.getUrlBean().getActionInstance());
			if (actionInstance != null)
			{
				facet = getDefaultFacet(actionInstance, locationCoreNode);
			}
		}
		if (facet == null)
			facet = newActionCategory.getFallbackFacet(locationCoreNode);

		return getLastRequestedFacet(facet, lastRequestForThisAction, locationCoreNode);
	}

	public Facet getDefaultFacet(ActionInstance newActionInstance, CoreNode locationCoreNode)
	{
		Facet facet = null;
		// Walks up through category and action to reach the action name that keys the map.
		String actionKey = newActionInstance.getParentActionCategory().getParentAction().getName();
		LocationRequest lastRequestForThisAction = (LocationRequest) userRequestsForAnyAction.get(actionKey);
		if (lastRequestForThisAction != null && lastRequestForThisAction.getUrlBean().getActionCategory() != null)
		{
			// Picks the facet by the remembered facet name; a null result falls through to the
			// instance's fallback facet.
			facet = newActionInstance.getFacetByName(lastRequestForThisAction.getUrlBean().getFacet(), locationCoreNode);
		}
		if (facet == null)
			facet = newActionInstance.getFallbackFacet(locationCoreNode);

		return getLastRequestedFacet(facet, lastRequestForThisAction, locationCoreNode);
	}


	protected Facet getLastRequestedFacet(Facet facet, LocationRequest requestedAction, CoreNode locationCoreNode)
	{
		// Adjusts only when the chosen facet's action, reached by walking up instance, category
		// and action, has the request's action name and the facet names differ; the requested name
		// is then looked up under the same action instance. Example: fallback "summary" for action
		// A with a remembered A request naming "detail" yields "detail" if that instance has it,
		// else "summary".
		if (facet != null && requestedAction != null)
		{
			if (facet.getParentActionInstance().getParentActionCategory().getParentAction().getName().equals(requestedAction.getUrlBean().getAction()))
			{
				if (!facet.getName().equals(requestedAction.getUrlBean().getFacet()))
				{
                    Facet lastFacetRequesedForThisAction = facet.getParentActionInstance().getFacetByName(requestedAction.getUrlBean().getFacet(), locationCoreNode);
					if (lastFacetRequesedForThisAction != null)
					{
						facet = lastFacetRequesedForThisAction;
					}
				}
			}
		}
		return facet;
	}

	public void ensureRequestCurrent(HttpServletRequest req) {
	}

	/**
	 * A child forwards to the session found by parentId, which forwards again if it is itself a
	 * child, so the message reaches the root. If a parent cannot be found the message is not
	 * delivered and only a trace error is written. The other log and notify methods below follow
	 * the same rule.
	 */
	public void logCriticalError(int errornum, String detailText, boolean notifyUser) {
		if(isAChildSession) {
			try {
				UserSession.findSession(parentId).logCriticalError(errornum, detailText, notifyUser);
			} catch (CJInvalidSessionException e) {
				trace.error("cannot find parent session to log error");
			}
		} else {
			super.logCriticalError(errornum, detailText, notifyUser);
		}
	}

	public void logCriticalError(int errornum, String detailText, boolean notifyUser, Object[] errorArguments) {
		if(isAChildSession) {
			try {
				UserSession.findSession(parentId).logCriticalError(errornum, detailText, notifyUser, errorArguments);
			} catch (CJInvalidSessionException e) {
				trace.error("cannot find parent session to log error");
			}
		} else {
			super.logCriticalError(errornum, detailText, notifyUser, errorArguments);
		}
	}

	public void logError(int errornum, boolean notifyUser, Throwable th) {
		// The throwable becomes its trace text and goes through the three-argument logError, so
		// child forwarding still applies.
		logError(errornum, CJIO.traceToString(th), notifyUser);
	}
	public void logError(int errornum, String detailText, boolean notifyUser) {
		if(isAChildSession){
			try {
				UserSession.findSession(parentId).logError(errornum, detailText, notifyUser);
			} catch (CJInvalidSessionException e) {
				trace.error("cannot find parent session to log error");
			}
		} else {
			super.logError(errornum, detailText, notifyUser);
		}
	}

	public void logError(int errornum, String detailText, boolean notifyUser, Object[] errorArguments){
		if(isAChildSession){
			try {
				UserSession.findSession(parentId).logError(errornum, detailText, notifyUser, errorArguments);
			} catch (CJInvalidSessionException e) {
				trace.error("cannot find parent session to log error");
			}
		} else {
			super.logError(errornum, detailText, notifyUser, errorArguments);
		}
	}

	public void logInfo(int errornum, String detailText, boolean notifyUser){
		if(isAChildSession){
			try {
				UserSession.findSession(parentId).logInfo(errornum, detailText, notifyUser);
			} catch (CJInvalidSessionException e) {
				trace.error("cannot find parent session to log error");
			}
		} else {
			super.logInfo(errornum, detailText, notifyUser);
		}
	}

	public void logInfo(int errornum, String detailText, boolean notifyUser, Object[] errorArguments){
		if(isAChildSession){
			try {
				UserSession.findSession(parentId).logInfo(errornum, detailText, notifyUser, errorArguments);
			} catch (CJInvalidSessionException e) {
				trace.error("cannot find parent session to log error");
			}
		} else {
			super.logInfo(errornum, detailText, notifyUser, errorArguments);
		}
	}

	public void notifyUserOfError(int errornum, Throwable th) {
		// The throwable becomes its trace text and goes through the two-argument form, so child
		// forwarding still applies.
		notifyUserOfError(errornum, CJIO.traceToString(th));
	}

	public void notifyUserOfError(int errornum, String detailText) {
		if(isAChildSession){
			try {
				UserSession.findSession(parentId).notifyUserOfError(errornum,detailText);
			} catch (CJInvalidSessionException e) {
				trace.error("cannot find parent session to log error");
			}
		} else {
			super.notifyUserOfError(errornum,detailText);
		}
	}

	public void notifyUserOfError(int errornum, String detailText, Object[] errorArguments) {
		if(isAChildSession){
			try {
				UserSession.findSession(parentId).notifyUserOfError(errornum,detailText,errorArguments);
			} catch (CJInvalidSessionException e) {
				trace.error("cannot find parent session to log error");
			}
		} else {
			super.notifyUserOfError(errornum,detailText,errorArguments);
		}
	}

	public void notifyUser(int errornum, String detailText) {
		if(isAChildSession){
			try {
				UserSession.findSession(parentId).notifyUser(errornum,detailText);
			} catch (CJInvalidSessionException e) {
				trace.error("cannot find parent session to log error");
			}
		} else {
			super.notifyUser(errornum,detailText);
		}
	}

	public void notifyUser(int errornum, String detailText, Object[] errorArguments) {
		if(isAChildSession){
			try {
				UserSession.findSession(parentId).notifyUser(errornum,detailText,errorArguments);
			} catch (CJInvalidSessionException e) {
				trace.error("cannot find parent session to log error");
			}
		} else {
			super.notifyUser(errornum,detailText,errorArguments);
		}
	}

	// cycle through selected actions, if required and reason is null, return signal
	public boolean requiresChangeReason(List list, String reason) {
		// Returns false at once when a reason is given or the product does not do security
		// domains; otherwise it stops at the first node needing a reason. An empty list gives
		// false, and each element reached must be a CoreNode for the cast to succeed.
		boolean retVal = false;
		if ((reason == null) && CoreProduct.doesSecurityDomains()) {
			for (Iterator iter = list.iterator(); iter.hasNext();) {
				CoreNode item = (CoreNode) iter.next();
				if (item.getRequiresChangeReason()) {
					retVal = true;
					break;
				}
			}
		}
		return retVal;
	}
	public static boolean doesAllowSessionFailover() {
		boolean retVal;
		CoreBooleanNode theNode;
		CoreDataSession cds = null;
		// Opens a separate data session on each call and closes it in finally, even when reading
		// fails; database and value errors both become CoreIntegrityException, and the config node
		// must be a CoreBooleanNode for the cast to succeed.
		try {
		  cds = CoreDataSession.open();
		  theNode = (CoreBooleanNode)cds.getExpectedNode("/trees/config/system/uisettings/enablesessionfailover");
		  retVal = theNode.getValue();
		}catch (CoreDatabaseException e) {
		  throw new CoreIntegrityException("Error creating coredatasession", e);
		} catch (CJDataValueException e) {
		  throw new CoreIntegrityException("Error getting boolean value", e);
		}finally {
		  if (cds != null) {
			cds.close();
		  }
		}
		return retVal;
	}
	
	public boolean isAChildSession(){
		return isAChildSession;
	}
	
	public int getParentId(){
		return parentId;
	}
	
	public PlatformUserSession getRootUserSession() throws CJInvalidSessionException{
		// Recurses through parentId until it reaches a non-child session; a
		// CJInvalidSessionException from any ancestor lookup ends the whole walk.
		return isAChildSession? ((PlatformUserSession) UserSession.findSession(parentId)).getRootUserSession() : this; 
	}
	
	public boolean isShowLogic(){
		// The flag lives on the root session, so a child reads it from there; if the root cannot
		// be found the result is false.
		try {
			PlatformUserSession rootSession = getRootUserSession();
			if(this == rootSession){
				return super.isShowLogic();
			} else {
				return rootSession.isShowLogic();
			}
		} catch (CJInvalidSessionException e) {
			trace.error("Error getting session in isShowLogic()", e);
		}
		return false;
	}
	
	public void setShowLogic(boolean showLogic){
		// Writes the flag on the root session; if the root cannot be found the change is only
		// traced.
		try {
			PlatformUserSession rootSession = getRootUserSession();
			if(this == rootSession){
				super.setShowLogic(showLogic);
			} else {
				rootSession.setShowLogic(showLogic);
			}
		} catch (CJInvalidSessionException e) {
			trace.error("Error getting session in setShowLogic()", e);
		}
	}

	/**
	 * Instance initializers run right after the superclass constructor returns and before the
	 * constructor bodies here, so timeLine is already set when initializeActionSetCache registers
	 * the cache.
	 */
	Timeline timeLine = new TimeMachine();

	public boolean isTimeMachineStarted() {
		return getTimeline().isActivate();
	}

	public Timeline getTimeline() {
		// A child uses the root's timeline; the if governs the whole try, and a failed root lookup
		// falls back to this session's own timeLine without logging.
		if(isAChildSession())
			try {
				return getRootUserSession().getTimeline();
			} catch (CJInvalidSessionException e) {}
		return timeLine;
	}

	public void actionSetChanged(@NotNull CoreNode changeLocation) {
		// Marks the cache changed only when the change is at the node this session currently
		// stands on in the tree, matched by database id; changes elsewhere, an unresolved location
		// or a cache already released by close are ignored.
		CoreNode loc = getCurrentTreeLocation();
		// the current tree location is null when it could not be resolved
		if (loc != null && (loc.getDbid() == changeLocation.getDbid()) && (actionSetCache != null))
			actionSetCache.markChanged();
	}
}
