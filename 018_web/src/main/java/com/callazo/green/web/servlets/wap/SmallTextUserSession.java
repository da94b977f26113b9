/*
 * Keeps per-user state for "wap" small-text web clients. verifySession finds the session in the
 * HTTP session under "usersession", or builds a new one for the operator matched to the device id
 * taken from a cookie or request header. Each request goes through updateLocation: it re-syncs a
 * stale client history depth by popping contexts, lets the superclass move the location, then
 * pushes a page context onto the stack in nHM. Device ids live as value nodes under each
 * operator's "deviceids" node; close saves the current page there as "final-location", and
 * retrieveFinalPositionUri later turns it back into a resume URI.
 */
package com.callazo.green.web.servlets.wap;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJInvalidSessionException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.AuditLog;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseServer;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.Operator;
import com.callazo.green.core.ui.PlatformUtility;
import com.callazo.green.core.ui.UserSession;
import com.callazo.green.web.InvalidActionSetException;
import com.callazo.green.web.InvalidLocationException;
import com.callazo.green.web.Location;
import com.callazo.green.web.LocationRequest;
import com.callazo.green.web.PlatformUserSession;
import com.callazo.green.web.UIDetective;
import com.callazo.green.web.actionset.Action;
import com.callazo.green.web.actionset.ActionCategory;
import com.callazo.green.web.actionset.ActionInstance;
import com.callazo.green.web.actionset.ActionSet;
import com.callazo.green.web.actionset.ActionSetCache;
import com.callazo.green.web.actionset.Facet;
import com.callazo.green.web.coreaccess.PrimitiveAssociator;
import com.callazo.green.web.coreaccess.PrimitiveBinder;
import com.callazo.green.web.portable.navigation.OptionLinkIterator;
import com.callazo.green.web.servlets.CJPageContext;
import com.callazo.green.web.servlets.NavigationHistoryManager;
import com.callazo.green.web.util.CookieHelper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

public class SmallTextUserSession extends PlatformUserSession implements HttpSessionBindingListener
{
    /**
     * Stack of CJPageContext entries for this user; its size is the history depth that
     * getCurrentLocId reports and that verifyCurrentContext compares with the client's oldlocation
     * parameter.
     */
    private NavigationHistoryManager nHM = new NavigationHistoryManager();
    
    /**
     * Request parameter holding the start index within the page; updateContext reads it, and
     * retrieveFinalPositionUri appends it to the resume URI.
     */
    public static final String KEY_NEW_INDEX = "newindex";
    /**
     * Request parameter holding the client's idea of the history depth, checked against nHM's size
     * before each location update.
     */
    public static final String KEY_OLD_LOC = "oldlocation";
    /**
     * Same text as the child node name written literally in storeFinalPositionUri and
     * retrieveFinalPositionUri.
     */
    public static final String FINAL_LOCATION = "final-location";
    private static final CJTrace trace = new CJTrace(SmallTextUserSession.class);

    /**
     * Set at construction, then replaced in valueBound by the id of the HTTP session that actually
     * holds this object; returned as the verification key.
     */
    private String httpSessionId;
    /**
     * Only set through setDeviceId; closeExpired skips sessions where it is null.
     */
    private String deviceId;
    /**
     * Stays true until verifySession finds this object again in the HTTP session or setOld is
     * called.
     */
    private boolean isNew; // True if this is a new session

    public String getDefaultAction()
    {
        return "navigation";
    }

    public SmallTextUserSession(Operator oper, String sessionId, String uiType, String ipAddress)
    {
        // A null UI type falls back to "wap", which is what the three-argument constructor passes
        // in effect.
        super(oper, uiType != null ? uiType : "wap", ipAddress);
        httpSessionId = sessionId;
        isNew = true;
    }

    public SmallTextUserSession(Operator oper, String sessionId, String ipAddress)
    {
        this(oper, sessionId, null, ipAddress);
    }

    public String getVerificationKey()
    {
        return httpSessionId;
    }

    @Override
    public boolean isNew()
    {
        return isNew;
    }

    @Override
    public void setOld()
    {
        isNew = false;
    }

    public int getIndex()
    {
        // Start index of the top page context; -1 when the stack is empty. storeFinalPositionUri
        // stores this value as the LOCATION attribute.
        CJPageContext currentContext = nHM.peek();
        if(currentContext != null)
        {
            return currentContext.getStartIndex();
        }
        
        if (trace.general)
            trace.error("getIndex called with no current page context");
        return -1;
    }

    public boolean hasContext()
    {
        return nHM.hasContext();
    }

    /**
     * The "device-id" cookie wins; a missing or empty cookie value falls back to the "x-up-subno"
     * header, and null is returned when neither is present.
     */
    public static String getDeviceId(HttpServletRequest req)
    {
        String devId = null;
        Cookie cookie = CookieHelper.getCookie("device-id", req);
        if (cookie != null)
            devId = cookie.getValue();
        if (devId==null || devId.length()==0)
            devId = req.getHeader("x-up-subno");
        return devId;
    }

    /**
     * Undoes the "amp;" that encodeURL inserts after each '&': "amp;page=x" becomes "page=x". Only
     * one leading prefix is removed.
     */
    public static String decodeAttribute(String attribute)
    {
        if (attribute.startsWith("amp;"))
            return attribute.substring(4);
        else
            return attribute;
    }

    /**
     * Answers whether a session could be obtained without building one: true when found in the
     * HTTP session, otherwise true only when the device id lookup returns an operator.
     */
    public static boolean canGetUserSession(HttpServletRequest req)
    {
        try
        {
            findCurrentSession(req);
            return true;
        }
        catch (Exception ex)
        {
            if (trace.detail)
                trace.info("Could not find the UserSession in the HttpSession will look for deviceid in operators next");
            try
            {
                // Unlike verifySession, the lookup runs even when no device id was found, and a
                // lookup failure gives false.
                String uid = getDeviceId(req);
                Operator oper = Operator.getOperatorFromDeviceId(uid);
                if (oper!= null)
                    return true;
                else
                    return false;
            }
            catch (CJException ex1)
            {
                trace.error("Problem finding operator using device id", ex1);
                return false;
            }
        }
    }

    /**
     * Returns the existing session from the HTTP session, or builds, binds and positions a new one
     * from the device id; throws CJInvalidSessionException when no operator can be matched.
     */
    public static SmallTextUserSession verifySession(HttpServletRequest req) throws CJInvalidSessionException
    {
        SmallTextUserSession wus = null;
        try
        {
            wus = (SmallTextUserSession)findCurrentSession(req);
            // Finding it in the HTTP session means an earlier request created it, so it is no
            // longer new.
            wus.isNew = false; // if this isn't a new session, set isNew to false.
            return wus;
        }
        catch (Exception ex)
        {
            if (trace.detail)
                trace.info("Could not find the UserSession in the HttpSession will look for deviceid in operators next");
            String uid = getDeviceId(req);
            Operator oper = null;
            if (uid!=null)
            {
                try
                {
                    oper = Operator.getOperatorFromDeviceId(uid);
                }
                catch (CJException ex1)
                {
                    trace.error("Problem finding operator using device id", ex1);
                }
            }
            else
            {
                trace.error("Could not find the device id in the HttpServletRequest");
            }
            // Reached when there was no device id, the lookup threw, or it returned no operator;
            // the message then shows the id, possibly as "null".
            if (oper == null)
            {
                throw new CJInvalidSessionException("Could not find operator for this device using deviceid of \"" + uid + "\"");
            }
            else
            {
                // The new session takes the current HTTP session's id and remembers the device id
                // so closeExpired and the final-location store can find its device node.
                wus = new SmallTextUserSession(oper, req.getSession().getId(), "wap", req.getRemoteAddr());
                wus.setDeviceId(uid);
                // Because this class is an HttpSessionBindingListener, the servlet container calls
                // valueBound here, which sets httpSessionId again from the bound session.
                req.getSession().setAttribute("usersession", wus);
                // the new HTTP session has no client profile and no location yet: both as the login gives them
                UIDetective.interrogate(req);
                try
                {
                    // The location must be set before updateBinders, because the binder is built
                    // on the location's instance node. A failure is only logged and the session is
                    // still returned.
                    wus.updateLocation(new LocationRequest("$sys", "action-set"));
                    wus.updateBinders();
                }
                catch (CJException ex2)
                {
                    trace.error("Problem setting the location of the session found by device id", ex2);
                }
            }
        }

        return wus;
    }

    /**
     * On an invalid session this sends a redirect to the login page and returns null, so callers
     * must stop handling the request when they get null.
     */
    public static SmallTextUserSession verifySession(HttpServletRequest req, HttpServletResponse resp) throws IOException
    {
        try
        {
            return verifySession(req);
        }
        catch (CJInvalidSessionException e) // Redirect to login page
        {
            redirectToLogin(req, resp);
            return null;
        }
    }

    public static void redirectToLogin(HttpServletRequest req, HttpServletResponse resp) throws IOException
    {
        // The original URI and any query string are passed through CJIO.urlQuery and sent as the
        // originalrequest parameter so the login page can return to them.
        String originalRequest = CJIO.urlQuery(req.getRequestURI() + (req.getQueryString() != null ? "?" + req.getQueryString() : ""));
        resp.sendRedirect("/_common/servlet/loginpage?originalrequest=" + originalRequest);
    }

    /**
     * After the servlet's encodeURL, doubles each '$' and inserts "amp;" after each '&'. Example:
     * "/a?x=$1&y=2" becomes "/a?x=$$1&amp;y=2".
     */
    public static String encodeURL(String path, HttpServletResponse resp)
    {
        String retVal = null;

        StringBuffer buf = new StringBuffer(resp.encodeURL(path));
        for (int index = 0; index < buf.length(); index++)
        {
            if (buf.charAt(index) == '$')
            {
                // Moving the index past the character before inserting, plus the loop's own
                // increment, steps over the inserted text, so an inserted '$' is not doubled again
                // and "amp;" is not rescanned.
                index++;
                buf.insert(index, '$');
            }
            else if (buf.charAt(index) == '&')
            {
                index++;
                buf.insert(index,"amp;");
            }
        }
        retVal = buf.toString();

        return retVal;
    }

    /**
     * Makes the device id belong to wus's operator alone: walks every operator under operatorlist,
     * deletes a node with this value from other operators, and creates one under the matching
     * operator when its lookup threw. Login names are compared ignoring case.
     */
    public static void addDeviceIdToOperator(String devId, SmallTextUserSession wus) throws CJException
    {
        Operator oper = wus.getOperator();
        // Add the 'devId' as a child node under this operator
        CoreDataSession cds = null;
        CoreNode devIdParent;
        try
        {
            // Checked before a data session is opened, so nothing needs closing on this path.
            if (!CoreDatabaseServer.isDatabaseAvailable())
                throw new CJException("No connection to the database");

            cds = CoreDataSession.open(wus, 5);
            // All tree reads, deletes and the commit happen while holding this data session's
            // monitor.
            synchronized (cds)
            {
                CoreNode config = cds.getExpectedNode("/trees/config/operators/operatorlist");
                List operatorList = config.getChildren();
                Iterator iter = operatorList.iterator();
                while (iter.hasNext()) // going through each operator in our list
                {
                    CoreNode operatorNode = (CoreNode)iter.next();
                    CoreNode devIdNode = null;
                    try
                    {
                        // Check if the device id for this operator is equal to the current device
                        devIdNode = operatorNode.getChild("deviceids").getChildByAttribute(CoreNode.VALUE, devId);
                        // check if this is the operator we are trying to save as well
                        if (!operatorNode.getAttribute(CoreNode.KEY).equalsIgnoreCase(oper.getLoginName()))
                            cds.deleteWithTempNotification(devIdNode); // if the device id is not associated with this operator, delete it
                    }
                    catch (Exception e)
                    {
                        // Either the device id does not exist or it is not a Node
                        try
                        {
                            // Check if this is the operator we were looking for
                            if (operatorNode.getAttribute(CoreNode.KEY).equalsIgnoreCase(oper.getLoginName()))
                            {
                                // Save the device id under this operator
                                devIdParent = operatorNode.getChild("deviceids");
                                // The new node gets a name unique among its siblings; its value is
                                // the device id, which is what the getChildByAttribute(VALUE,
                                // devId) lookups elsewhere match on.
                                String uniqueId = devIdParent.makeUniqueRefName("deviceid");
                                devIdNode = devIdParent.createChild((short) 407, uniqueId);
                                devIdNode.setValueString(devId);
                            }
                        }
                        catch (Exception innerEx)
                        {
                            // A failure here is printed and the loop goes on with the next
                            // operator.
                            innerEx.printStackTrace();
                        }
                    }
                }

                // A single commit covers every deletion and the addition.
                cds.commit();
            }
        }
        catch (CoreExpressionException ex)
        {
            // Path evaluation errors are rewrapped as CJException; the finally block still closes
            // the data session.
            throw new CJException("Problem retrieving Operator using device id: " + ex.toString());
        }
        finally
        {
            if (cds != null)
                cds.close();
        }
    }

    /**
     * Deletes the device node with this value under wus's operator, found by login name as KEY.
     * Any exception inside the inner block is logged only, and then nothing is committed;
     * CoreExpressionException is logged and rethrown as CJException.
     */
    public static void removeDeviceIdFromOperator(String devId, SmallTextUserSession wus) throws CJException
    {
        CoreDataSession cds = null;
        Operator oper = wus.getOperator();
        try
        {
            // Remove the 'devId' from this operator
            cds = CoreDataSession.open(wus, 5);
            synchronized (cds)
            {
                CoreNode root = cds.getRoot();
                CoreNode operatorListNode = root.evalToNode("/trees/config/operators/operatorlist");
                CoreNode operatorNode = operatorListNode.getChildByAttribute(CoreNode.KEY, oper.getLoginName());
                try
                {
                    CoreNode deviceIdsNode = operatorNode.getChild("deviceids");
                    CoreNode devIdNode = deviceIdsNode.getChildByAttribute(CoreNode.VALUE, devId);

                    if (devIdNode != null)
                        cds.deleteWithTempNotification(devIdNode);
                    
                    cds.commit();
                }
                catch (Exception e)
                {
                    if (trace.general)
                        trace.info("Could not find device id: " + devId + " for operator " + oper.getLoginName());
                }
            }
        }
        catch (CoreExpressionException ex)
        {
            trace.error("Problem deleting device id: " + devId + " for operator " + oper.getLoginName() + " because: " + ex.toString());
            throw new CJException("Problem deleting device id: " + devId + " for operator " + oper.getLoginName() + " because: " + ex.toString());
        }
        finally
        {
            if (cds != null)
                cds.close();
        }
    }

    /**
     * Three cases: if the top was reached by popContext (back flag set), the flag is cleared and
     * nothing is pushed; if the stack is empty or the top differs, the new context is pushed and
     * true returned; an equal top returns false so a reload does not grow history.
     */
    public boolean pushContext(CJPageContext newContext)
    {
        CJPageContext currentContext = nHM.peek();
        
        if (currentContext != null && currentContext.getBackFlag())
        {
            currentContext.setBackFlag(false); // Reset back flag if we just navigated back here
        }
        else if (currentContext == null || !nHM.peek().equals(newContext))
        {
            if (trace.verbose)
                trace.info("Pushing Context: " + newContext.toString());
            nHM.push(newContext);
            return true;
        }
        
        return false;
    }

    /**
     * The bottom context is never popped. The new top gets the back flag so the following
     * pushContext does not push it again. When nothing could be popped, a positive start index is
     * reset to 0, e.g. index 10 on the only page goes back to 0. Expects at least one context to
     * be present.
     */
    public void popContext()
    {
        boolean wasBackAvailable = true;
        if (nHM.size() > 1)
            nHM.pop();
        else
            wasBackAvailable = false;
        CJPageContext context = nHM.peek();
        context.setBackFlag(true);
        if (!wasBackAvailable && context.getStartIndex() > 0)
            context.setStartIndex(0);
        if (trace.verbose)
            trace.info("Popping Context: " + context.toString());
        if (trace.verbose)
            trace.info("New Context is: " + nHM.peek());
    }
    
    public CJPageContext peekContext()
    {
        return nHM.peek();
    }

    public Location getContextLocationObject()
    {
        CJPageContext context = nHM.peek();
        if(context != null)
        {
            return context.getLocationObject();
        }
        else
        {
            return null;
        }
    }
    
    /**
     * Brings the server history back to the client's depth when the client reports fewer pages
     * than the server holds. Example: server size 5, client sends "3": two pops leave size 3. A
     * client value of 0 stops at size 1. Equal or greater values change nothing; a non-number is
     * logged and ignored.
     */
    protected void verifyCurrentContext(String contextIndexStr) throws InvalidLocationException, InvalidActionSetException
    {
        try
        {
            int contextIndex = Integer.parseInt(contextIndexStr);
            if (contextIndex < getCurrentLocId())
            {
                trace.info("Found wap client/server mismatch");
                // Re-sync the client/server
                while (contextIndex < getCurrentLocId() && getCurrentLocId() > 1)
                {
                    popContext(); // Trust the server over the client and pop until the indices match
                }
                // Rebuild the position with the old saved context
                CJPageContext oldPage = peekContext();
                // popContext left the back flag set; clearing it lets the pushContext in
                // updateContext push the page the request now goes to instead of only resetting
                // the flag.
                oldPage.setBackFlag(false);
                // The session location is rebuilt from the now-top context, so the superclass
                // update that follows starts from the page the client was really on.
                getLocationObject().update(
                            new LocationRequest(LocationRequest.encodeLocationUri(oldPage.getLocationObject())),
                            this,
                            false); // No need to update context because it is already up to date
            }
        }
        catch (NumberFormatException e)
        {
            trace.error("Invalid context index passed. Assume that the current context is valid.");
        }
    }

    /**
     * Order matters: re-sync the history first, then move the location, then push a context built
     * from the new location.
     */
    @Override
    public Location updateLocation(HttpServletRequest request) throws InvalidLocationException, InvalidActionSetException
    {
        // Check that old context is still valid
        String oldLocation = request.getParameter(KEY_OLD_LOC);
        if(oldLocation != null)
            verifyCurrentContext(oldLocation);

        // Update actual location. This method will still update location despite
        // startIndex if the new location is at a different level on the navigation
        // tree.
        super.updateLocation(request);

        updateContext(request);

        return getLocationObject();
    }

    /**
     * Builds a page context from the current location, the newindex start index, the page
     * override, and the "optiontype" and "s" parameters, then offers it to pushContext.
     */
    private void updateContext(HttpServletRequest request)
    {
        // Stays 0 when newindex is missing or not a number.
        int startIndex = 0;

        // Update the location index into the page if it is present
        String strIndex = request.getParameter(KEY_NEW_INDEX);
        if(strIndex != null)
        {
            try
            {
                startIndex = Integer.parseInt(strIndex);
            }
            catch (NumberFormatException e)
            {
                trace.error("Invalid new index passed. Assume the start of the page.");
            }
        }
        
        // Create the new context object
        Location location = new Location(getLocationObject());
        CJPageContext newContext = new CJPageContext(location, startIndex, location.getOverridePage(request));

        String typeStr = request.getParameter("optiontype");
        String sectionStr = request.getParameter("s");
        
        // Either parameter may be null when the request does not carry it.
        newContext.replaceExtraParameter("optiontype",typeStr);
        newContext.setLocationParameter("s",sectionStr);
        // Add the new context to the user's context history
        boolean pushed = pushContext(newContext);
        
        // Iteration state in the HTTP session is cleared only for a newly pushed page; a reload or
        // a return via back keeps it.
        if (pushed)
        {
            OptionLinkIterator.clearIteration(request.getSession());
        }
    }

    /**
     * Equals the number of contexts on the stack, which is what the client echoes back as
     * oldlocation.
     */
    public int getCurrentLocId()
    {
        return nHM.size();
    }

    /**
     * Closes the current associator, then sets a new PrimitiveBinder over the current location's
     * instance node. Any failure is only logged, so the location object must already be set.
     */
    public void updateBinders()
    {
        try
        {
            PrimitiveAssociator associator = getAssociator();
            if(associator != null)
            {
                if(trace.verbose)
                    trace.info("closing assoc - " + associator.toString());

                associator.close();
            }
            CoreDataSession session = CoreDataSession.open(this, 9);
            PrimitiveBinder binder = new PrimitiveBinder(getLocationObject().getInstanceLocationNode(session));
            setAssociator(binder);
        }
        catch(Exception e)
        {
            if(trace.general)
                trace.error("Failure constructing Location object:" + e.toString(), e);
        }
    }

    // ~Interface Methods~--------------------------------------------------------------------------------

    // HttpSessionBindingListener Methods
    //------------------------------------------------------------------------------------------------------------------
    public void valueBound(HttpSessionBindingEvent event)
    {
        // Records the id of the HTTP session that now holds this object, so getVerificationKey
        // matches it.
        httpSessionId = event.getSession().getId();
        if(trace.general)
            trace.info("SmallTextUserSession [" + getId() + "] for session [" + getVerificationKey() + "] BOUND");
    }

    //------------------------------------------------------------------------------------------------------------------
    public void valueUnbound(HttpSessionBindingEvent event)
    {
        if(trace.general)
            trace.info("SmallTextUserSession [" + getId() + "] for session [" + getVerificationKey() + "]  UNBOUND");
        // Removal from the HTTP session, including its invalidation, closes this user session.
        close();
    }

    //------------------------------------------------------------------------------------------------------------------
    @Override
    public void close()
    {
        try
        {
            storeFinalPositionUri();

            // Close Data Sessions
            //----------------------------------------------------------------------------------------------------------
            Enumeration en = elements();
            while(en.hasMoreElements())
            {
                Object o = en.nextElement();

                if(o instanceof CoreDataSession)
                {
                    if(getOperator() != null)
                        getOperator().getPreferences((CoreDataSession)o).unloadPreferences((CoreDataSession) o);

                   if(trace.general)
                        trace.info("Closing CoreDataSession");

                    ((CoreDataSession)o).close();
                }
            }

            if(primAssociator != null)
                primAssociator.close();
        }
        catch(Throwable e)
        {
            CJProduct.logFault("Could not close SmallTextUserSession ", e);
        }

        super.close();
    }

    /**
     * After the general expiry pass, collects every SmallTextUserSession whose device id equals
     * this request's; sessions with a null id never match. Each match other than the HTTP
     * session's own is closed, except that with no current session the last match is kept and
     * bound as the current one. Example: matches A and B, no current: A is closed, B is reused.
     */
    public static void closeExpired(HttpServletRequest req)
    {
        UserSession.closeExpired();
        ArrayList sessionObjects = new ArrayList();
        String myDeviceId = getDeviceId(req);
        Iterator iter = getAllInteractiveUserSessions().iterator();
        while (iter.hasNext())
        {
            Object obj = iter.next();
            // Find the SmallTextUserSessions among all interactive sessions
            if (obj instanceof SmallTextUserSession)
            {
                SmallTextUserSession wus = (SmallTextUserSession)obj;
                if (wus.getDeviceId()!=null && myDeviceId!=null)
                {
                    // Check if they have the same device id
                    if (wus.getDeviceId().equals(myDeviceId))
                        // Add to a list for closing
                        sessionObjects.add(wus);
                }
            }
        }
        HttpSession session = req.getSession(false);
        SmallTextUserSession currentUserSession = null;
        if (session!=null)
            currentUserSession = (SmallTextUserSession)session.getAttribute("usersession");

        Iterator iter1 = sessionObjects.iterator();
        while(iter1.hasNext())
        {
            SmallTextUserSession wus = (SmallTextUserSession)iter1.next();

            if (wus != currentUserSession) // don't close current user's session
            {
                if ((currentUserSession == null) && (!iter1.hasNext()))
                {
                    // this is last (and only) session, and we don't have a
                    // current user session yet, so this must be a new login
                    if (trace.verbose) trace.info("closeExpired is reusing session " + wus.getId());
                    if (session != null)
                        session.setAttribute("usersession",wus);
                }
                else
                {
                    if (trace.verbose) trace.info("closeExpired is closing session " + wus.getId());
                    wus.close();
                }
            }
        }
    }

    public void setDeviceId(String devId)
    {
        deviceId = devId;
    }

    public String getDeviceId()
    {
        return deviceId;
    }

    /**
     * Writes the current page under the device node as "final-location": action set path, action,
     * category, instance, facet, start index and, when non-empty, an alternate URL. A missing
     * device node is tolerated; errors are reported only when verbose tracing is on, so close is
     * never interrupted.
     */
    private void storeFinalPositionUri()
    {
        CoreDataSession cds = null;
        try
        {
            cds = CoreDataSession.open(this, 5);

            CoreNode operatorNode = cds.getNode(new Long(getOperator().getDbid()));
            CoreNode deviceNode = null;
            try
            {
                deviceNode = operatorNode.getChild("deviceids").getChildByAttribute(CoreNode.VALUE, getDeviceId());
            }
            catch(Exception ex)
            {
                // Can be null
            }
            if(deviceNode != null)
            {
                Location location = getLocationObject();
                Facet currentFacet = location.getCurrentFacet();
                String currentPagePath = currentFacet.getPath(this);
                if(trace.verbose)
                    trace.info("Trying to save : " + currentPagePath);
                // Only pages that exist as files under the web root or are wap or portable servlet
                // paths are saved; otherwise any stale "final-location" is deleted so it cannot be
                // resumed.
                if(new File(CJProduct.getWebrootDir(), currentPagePath).exists() || isPathValidServletCall(currentPagePath))
                {
                    if(!deviceNode.hasChild("final-location"))
                        deviceNode.createChild((short) 37, "final-location");
                    String index = Integer.toString(getIndex());
                    CoreNode finalLocation = deviceNode.getChild("final-location");
                    finalLocation.setAttribute(CoreNode.VALUE, location.getCurrentActionSet().getLocationPath());
                    finalLocation.setAttribute(CoreNode.ACTION, location.getCurrentAction().getName());
                    finalLocation.setAttribute(CoreNode.ACTION_CATEGORY, location.getCurrentActionCategory().getName());
                    finalLocation.setAttribute(CoreNode.ACTION_INSTANCE, location.getCurrentActionInstance().getName());
                    finalLocation.setAttribute(CoreNode.FACET, currentFacet.getName());
                    finalLocation.setAttribute(CoreNode.LOCATION, index);
                    CJPageContext context = peekContext();
                    if(context != null)
                    {
                        // The stored value is the context's alternate URL, when present, followed
                        // by its storage parameters.
                        String altUrl = "";
                        if(context.getAltUrl() != null)
                            altUrl = context.getAltUrl();
                        altUrl += context.getUrlParametersForStorage();
                        if(altUrl.length() > 0)
                            finalLocation.setAttribute(CoreNode.ALTURL, altUrl);
                    }
                }
                else
                {
                    if(deviceNode.hasChild("final-location"))
                        deviceNode.getChild("final-location").delete();
                }
            }

            cds.commit();
        }
        catch(Exception e)
        {
            if(trace.verbose)
                trace.error("Final Position for SmallTextUserSession [" + getId() + "] not saved", e); // just print the error to the server, don't break anything
        }
        finally
        {
            if(cds != null)
                cds.close();
        }
    }

    /**
     * Rebuilds a resume URI from the stored "final-location" and moves the session location there.
     * Returns null when nothing is stored; CJException failures are traced, written to the audit
     * log and also give null.
     */
    public String retrieveFinalPositionUri(CoreDataSession dbSession)
    {
        try
        {
            String devId = getDeviceId();
            Long opDbid = new Long(getOperator().getDbid());
            CoreNode node = dbSession.getNode(opDbid).getChild("deviceids").getChildByAttribute(CoreNode.VALUE, devId);
            if(!node.hasChild("final-location"))
                return null;
            CoreNode finalLocationNode = node.getChild("final-location");
            CoreNode treeLocation = finalLocationNode.getCoreNodeAttribute(CoreNode.VALUE);
            // Privileges may have changed since the position was stored, so view rights are
            // checked again.
            if(!treeLocation.hasViewPriv())
                throw new InvalidLocationException("User no longer has privilege to view location " + treeLocation.toString());
            String action = finalLocationNode.getAttribute(CoreNode.ACTION);
            String actionCategory = finalLocationNode.getAttribute(CoreNode.ACTION_CATEGORY);
            String actionInstance = finalLocationNode.getAttribute(CoreNode.ACTION_INSTANCE);
            String facet = finalLocationNode.getAttribute(CoreNode.FACET);
            String altUrl = finalLocationNode.getAttribute(CoreNode.ALTURL);

            String uri = LocationRequest.encodeLocationUri(treeLocation, "action-set", action, actionCategory, actionInstance, facet);
            // Without an alternate URL the stored action, category, instance and facet must still
            // resolve to an existing page, checked the same way storeFinalPositionUri checked
            // before saving.
            if(altUrl == null)
            {
                ActionSetCache actionSetCache = new ActionSetCache();
                ActionSet aSet = actionSetCache.getActionSet(treeLocation, "action-set");
                Action rAction = aSet.getActionByName(action, treeLocation);
                boolean pageFound = false;
                if(rAction != null)
                {
                    ActionCategory rActionCategory = rAction.getActionCategoryByName(actionCategory, treeLocation);
                    if(rActionCategory != null)
                    {
                        ActionInstance rActionInstance = rActionCategory.getActionInstanceByName(actionInstance);
                        if(rActionInstance != null)
                        {
                            Facet rFacet = rActionInstance.getFacetByName(facet, treeLocation);
                            if(rFacet != null)
                            {
                                String path = rFacet.getPath(this);
                                File file = new File(CJProduct.getWebrootDir(), path);
                                if(file.exists() || isPathValidServletCall(path))
                                {
                                    pageFound = true;
                                }
                            }
                        }
                    }
                }
                if(!pageFound)
                    throw new InvalidLocationException("Last page stored no longer valid");
            }
            // Example: LOCATION "3" and alternate URL "x" give uri + "&newindex=3&page=x";
            // updateContext later reads newindex as the start index.
            String newIndex = "&" + KEY_NEW_INDEX + "=" + finalLocationNode.getAttribute(CoreNode.LOCATION);
            if(altUrl != null)
                altUrl = "&page=" + altUrl;
            // The session location is moved here, before the URI is returned to the caller.
            getLocationObject().update(new LocationRequest(uri), this, false);
            return uri + newIndex + (altUrl==null?"":altUrl);
        }
        catch(CJException e)
        {
            if(trace.general)
                trace.error("Device information not stored correctly for Operator [" + getOperator().getDisplayName() + "]", e);
            AuditLog.logComment(getOperator(), null, "Device information not stored correctly for Operator [" + getOperator().getDisplayName() + "] : " + e.getMessage(), "");
            return null;
        }
    }

    /**
     * Only the two path prefixes are checked; nothing checks that such a servlet exists.
     */
    public boolean isPathValidServletCall(String path)
    {
        return path.startsWith("/_common/servlet/wap") || path.startsWith("/_common/servlet/portable");
    }
    
    public static boolean isSupportEnabled()
    {
        return PlatformUtility.isUISupported("wap");
    }

    public void broadcastMessage(String messageText)
    {
    }

    @Override
    protected boolean isSessionValid(HttpSession session)
    {
        // WTW User sessions are assumed always to be valid
        return true;
    }

    @Override
    public PlatformUserSession findSession(HttpServletRequest req) throws ServletException, CJInvalidSessionException
    {
        return this;  // WTW User Session is always this and only this
    }

    @Override
    public void validateRequest(HttpServletRequest request)
    {
        //  WTW Requires NO validation
    }

    /**
     * Tries the "properties" action's default facet when the location can be viewed, then the
     * "navigation" action's, then the superclass default.
     */
    @Override
    public Facet getDefaultFacet(ActionSet currentActionSet, CoreNode currentLocationCoreNode)
    {
        Facet defaultFacet = null;
        Action defaultAction = currentActionSet.getActionByName("properties", currentLocationCoreNode);
        if(defaultAction != null && currentLocationCoreNode.hasViewPriv())
        {
            defaultFacet = getDefaultFacet(defaultAction, currentLocationCoreNode);
        }
        if(defaultFacet == null)
        {
            defaultAction = currentActionSet.getActionByName("navigation", currentLocationCoreNode);
            if(defaultAction != null)
            {
                defaultFacet = getDefaultFacet(defaultAction, currentLocationCoreNode);
            }
        }
        if(defaultFacet == null)
            defaultFacet = super.getDefaultFacet(currentActionSet, currentLocationCoreNode); // fall back to the superclass default

        return defaultFacet;
    }

    /**
     * Returns the first SmallTextUserSession in the order getAllUserSessions yields, or null when
     * there is none.
     */
    public static SmallTextUserSession findTestSession()
    {
        Iterator sessions = UserSession.getAllUserSessions().iterator();
        while(sessions.hasNext())
        {
            UserSession session = (UserSession) sessions.next();
            if(session instanceof SmallTextUserSession)
            {
                return (SmallTextUserSession) session;
            }
        }
        return null;
    }
    
    public static boolean wmlPageRequiresExtraDo(HttpServletRequest request)
    {
    	// True when the user-agent contains "UP.Browser/3." anywhere; a missing header gives
    	// false.
    	String userAgent = request.getHeader("user-agent");
    	if(userAgent != null && userAgent.indexOf("UP.Browser/3.")>-1) return true;
    	return false;
    }
    
    void addRemoteServerContext(String serverIp)
    {
        // Goes through pushContext, so the back flag and equal-top rules decide whether it is
        // pushed.
        pushContext(new CJPageContext(serverIp));
    }
}
