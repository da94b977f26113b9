/*
 * Writes an HTML page of script that tells the browser's top frame to refresh its action buttons,
 * current action, facet bar and tooltips, and may open a license message dialog. doGet waits for
 * the session location whose count matches the client's lcount, pushes a copy of it onto the
 * context stack, then builds the script through updateActionSetJS. updateChangedActionSet is the
 * other entry point and runs only when the session's action set cache reports a change. The
 * session map stores the last action set and action instance version ids that were sent, so an
 * unchanged set or facet bar is not resent in full. License nags are throttled through the
 * session's last nag time.
 */
package com.callazo.green.web.servlets.lvl5;

import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJInvalidSessionException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJSyncTimeoutException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.PropertyResource;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.main.Core;
import com.callazo.green.core.main.CoreApp;
import com.callazo.green.web.InvalidLocationException;
import com.callazo.green.web.Location;
import com.callazo.green.web.LocationRequest;
import com.callazo.green.web.PlatformUserSession;
import com.callazo.green.web.actionset.Action;
import com.callazo.green.web.actionset.ActionInstance;
import com.callazo.green.web.actionset.ActionSet;
import com.callazo.green.web.actionset.Facet;
import com.callazo.green.web.servlets.lvl5.util.JscriptActionSet;
import com.callazo.green.web.servlets.lvl5.util.JscriptMsgList;
import com.callazo.green.web.servlets.lvl5.util.JscriptSimple;
import com.callazo.green.web.util.JSONOutputter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The servlet holds only static constants and the trace, so all per-client state lives in the
 * WebBrowserSession.
 */
public class ActionSetServlet extends HttpServlet {

    private static final CJTrace trace = new CJTrace(ActionSetServlet.class);
    /**
     * 1000 * 60 * 10 = 600000 milliseconds.
     */
    private static final int NAG_DELAY = 1000 * 60 * 10;     // don't nag more than once every 10 minutes

    /**
     * These are the keys in the session map that hold the last version ids sent to this client;
     * they are compared on the next update to decide whether to resend.
     */
    private static final String ACTION_SET_ID = "ACTION_SET_ID";
    private static final String ACTION_INSTANCE_ID = "ACTION_INSTANCE_ID";

    /**
     * places a call to the client requesting that the current action
     * set be refreshed. Requires a valid session.
     */

    public void doGet(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException {

        // Headers are set before anything is written, because they must precede the body.
        response.setContentType("text/html; charset=UTF-8");
        response.setHeader("Cache-Control", "no-cache");

        try{
            // asid is the action set version the client already shows; if it equals the current
            // version, the full action set is not resent.
            String jsActionSetId = request.getParameter("asid");

            WebBrowserSession wbs = (WebBrowserSession)
                PlatformUserSession.findCurrentSession(request);


            // wait for the location with the expected count
            int expectedCount = Integer.parseInt(request.getParameter("lcount"));
            
            // Integer.parseInt throws NumberFormatException when lcount is missing or not a
            // number; the wait lasts up to 60000 ms, and a timeout leaves as a ServletException.
            Location location = wbs.getLocationWithCount(expectedCount, 60000L);
            // A copy of the location goes onto the context stack, and this is what later lets
            // hasOtherContexts enable the back button.
            wbs.addContextToStack(new Location(location), request);
            // The encoded path is what the bookmark window receives, URL-encoded again as a query
            // value.
            String path =    LocationRequest.encodeLocationUri(location);


            JscriptMsgList msgList = new JscriptMsgList();

            msgList.addItem(new JscriptSimple("<HTML>\n<HEAD><meta name=\"cjpage\" content=\"ActionSetServlet\"/>"));
            msgList.addItem(new JscriptSimple("</HEAD>\n\t<BODY>\n\t\t<SCRIPT>\n"));

            // The whole script sits inside this guard so nothing runs against a top window that
            // has already closed.
            msgList.addItem(new JscriptSimple("if (!top.closed) \n { \n"));

            updateActionSetJS(wbs, msgList, jsActionSetId, false);

            // Popups should not be affected by the bookmark window
            if (!(location.getCurrentActionSet().isLogicPopup())){
                msgList.addItem(new JscriptSimple("if (top.bookmarkWindow) top.bookmarkWindow.location=\"/_common/lvl5/bookmark.jsp?path=" + CJIO.urlQuery(path) + "\";"));
            }

            // This closes the brace opened by the top.closed guard, so every item added in between
            // stays conditional.
            msgList.addItem(new JscriptSimple("} \n"));

            msgList.addItem(new JscriptSimple("\r\n</SCRIPT>\r\n</BODY>\r\n</HTML>"));
            // Items are written in the order they were added, so the script runs in that same
            // order.
            msgList.write(response.getWriter());


        }catch (CJInvalidSessionException e){
            // An invalid session is only logged; the response then has its headers but no body.
            trace.error("no user session found", e);
        }
        catch (InvalidLocationException e){
            throw new ServletException("Could not create Location Object", e);
        }
        catch(CJSyncTimeoutException e){
            throw new ServletException("Could not find Location Object", e);
        }
    }

    public void doPost(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException {

        doGet(request, response);
    }


    /**
     * clients that have requested that ActionSet updates be sent to them in the current
     * request will get the updates in the output if desired
     */
    public static synchronized boolean updateChangedActionSet(WebBrowserSession wbs, JscriptMsgList list) {

        // Script is added only when a cache exists and is flagged changed, and the return value
        // tells the caller whether anything was appended.
        if(wbs.getActionSetCache() != null && wbs.getActionSetCache().isChanged()){
            try {
                Facet oldFacet = wbs.getLocationObject().getCurrentFacet();
                // The facet is read before and after the refresh; if they differ, oldPageGone is
                // true and the client is told with top.locationReloaded.
                wbs.refreshLocationWithNewActionSet();

                Facet newFacet = wbs.getLocationObject().getCurrentFacet();
                //if needed signal the update logic to interact differently (reload-page)
                updateActionSetJS(wbs, list, (!newFacet.equals(oldFacet)) );
                return true;
            } catch (Exception e) {
                trace.error("Could not update changed action set", e);
                // Any failure while refreshing is logged and reported as false rather than thrown.
                return false;
            }


        }

        return false;
    }


    /**
     * This overload takes the last version id from the session map instead of from the request.
     */
    private static void updateActionSetJS(WebBrowserSession wbs, JscriptMsgList msgList, boolean oldPageGone) throws ServletException {
        String lastActionSetId = (String)wbs.get(ACTION_SET_ID);
        updateActionSetJS(wbs, msgList, lastActionSetId, oldPageGone);
    }

    public static void updateActionSetJS(WebBrowserSession wbs, JscriptMsgList msgList, String lastActionSetId, boolean oldPageGone) throws ServletException {
            CoreDataSession session = null;
            // Locking on the session keeps concurrent requests for one client from interleaving
            // the stored version ids and their output.
            synchronized(wbs){
                try {
                    // The data session is needed for the location node lookups below and is closed
                    // in finally on every path.
                    session = CoreDataSession.open(wbs);
                    Location location = wbs.getLocationObject();
                    ActionSet actionSet = location.getCurrentActionSet();
                    //setup history back button active so it can be detected
                    if(wbs.hasOtherContexts()){

                        msgList.addItem(new JscriptSimple("if (top.backButtonCtrl != null) top.backButtonCtrl.setDisabled(false);"));
                        msgList.addItem(new JscriptSimple("top.disablebackButton = false;"));
                    }
                    String currentActionSetId = actionSet.getVersionId();
                    boolean forceFacetBarUpdate = false;
                    // A null id, on the first update or with no asid, or a different id causes a
                    // full resend; for example client "v1" with current "v2" resends and stores
                    // "v2".
                    if (lastActionSetId == null || (!lastActionSetId.equals(currentActionSetId))){
                        if(trace.general) trace.info("Updating javascript actionset since old id: " + lastActionSetId + " does not match new id: " + currentActionSetId);
                        wbs.put(ACTION_SET_ID, currentActionSetId);
                        // A child session with at most one action gets no action set.
                        if (wbs.isAChildSession() && actionSet.getActions(location.getInstanceLocationNode(session)).size() <= 1){
                            msgList.addItem(new JscriptSimple("   var actionSet = null;"));
                        }else{

                            msgList.addItem(new JscriptSimple("   var actionSet = "));

                            msgList.addItem(new JscriptActionSet(actionSet, wbs, session));
                        }
                        // setActionButtons is emitted whenever the id changed, even when actionSet
                        // is null for a child session.
                        msgList.addItem(new JscriptSimple("top.setActionButtons(true, actionSet);"));
                        forceFacetBarUpdate = true; // Have to rebuild if the actionset is changed
                    }
                    // CJIO.js escapes the name because it is placed inside a single-quoted script
                    // string.
                    msgList.addItem(new JscriptSimple("top.setCurrentAction('" + CJIO.js(location.getCurrentAction().getName()) + "');\n"));

                    // The nag check, facet bar and tooltips are added after the action set, and
                    // the reload signal comes last.
                    doNagMessage(wbs, msgList);
                    updateFacetBar(wbs, msgList, forceFacetBarUpdate);
                    updateToolTips(wbs, session, msgList);
                    if (oldPageGone) {
                        msgList.addItem(new JscriptSimple("top.locationReloaded();\n"));
                    }
                } catch (CoreDatabaseException ex) {
                    throw new ServletException("Could not create CoreDataSession", ex);
                } catch (InvalidLocationException ex) {
                    throw new ServletException("Error retrieving location information", ex);
                } finally {
                   if(session != null){
                      session.close(); // release transaction asap
                   }
                }
            }
    }

    /**
     * populates the facetbar with a list of the known facets and
     * indicates which one is currently active
     */
    private static void updateFacetBar(WebBrowserSession wbs, JscriptMsgList msgList, boolean forceUpdate) throws InvalidLocationException
    {
        // If no rebuild is forced and the instance id matches the stored one, only the active
        // facet is selected; otherwise the new id is stored and the client rebuilds its facet
        // buttons.
        Location location = wbs.getLocationObject();
        ActionInstance currentInstance = location.getCurrentActionInstance();
        String oldInstId = (String)wbs.get(ACTION_INSTANCE_ID);
        String currentId = currentInstance.getVersionId();
        if((!forceUpdate) && oldInstId != null && oldInstId.equals(currentId)){
            msgList.addItem(new JscriptSimple("top.setFacet('" + CJIO.js(location.getCurrentFacet().getName())
                + "');\n"));
        }else{
            wbs.put(ACTION_INSTANCE_ID, currentId);
            msgList.addItem(new JscriptSimple("top.setFacetButtons();\n"));
            if(trace.general) trace.info("Updating facetbar");
        }

        // The facet bar is shown on every call, tagged with the current action set version id.
        msgList.addItem(new JscriptSimple("top.showFacetBar(true,'" + location.getCurrentActionSet().getVersionId() + "');\n"));
    }

    /**
     * the purpose of tooltips is to display a short description of
     * each navigation button when the mouse is over the button. this
     * method updates the tooltips for all the items in the actionbar.
     */
    private static void updateToolTips(WebBrowserSession wbs,
                                       CoreDataSession session,
                                       JscriptMsgList msgList) throws InvalidLocationException {

        // A missing tree node becomes InvalidLocationException, which updateActionSetJS turns into
        // a ServletException.
        ActionSet as = wbs.getLocationObject().getCurrentActionSet();
        CoreNode currentLocation = null;
        try {
            currentLocation = as.getLocationNode(session);
        } catch (CoreNotFoundException e) {
            throw new InvalidLocationException("Could not find tree location for actionset");
        }

        for (Iterator iterator = as.getActions(currentLocation).iterator(); iterator.hasNext();) {
            Action action = (Action) iterator.next();
            // Hover texts are looked up in the HoverText resource for the operator's locale; an
            // action with null hover text gets an empty tooltip.
            PropertyResource propResource = new PropertyResource(wbs.getOperator().getUserLocale(),"HoverText");
            // The script guard skips actions that have no button on the client.
            msgList.addItem(new JscriptSimple(
                "if (top.actButtons['" + action.getName() + "'])" +
                " top.actButtons['" + action.getName() + "']" +
                ".setToolTip('" + (action.getHoverText() == null ? "" : CJIO.js(propResource.lookup(action.getHoverText()))) + "');\n"));
        }

        if(trace.general) trace.info("Updating tool tips for: " + currentLocation);

    }

    /**
     * Nothing is emitted in design mode. Codes are gathered in order and mapped by index into JSON
     * for the dialog: an unregistered product plus a device nag gives ["1","4","5"], which becomes
     * {"0":"1","1":"4","2":"5"}.
     */
    private static void doNagMessage(WebBrowserSession wbs, JscriptMsgList msgList){
        boolean hasMessage = false;
        List msg = new ArrayList(0);
        HashMap<String, String> map = new HashMap<String, String>();

        if (!CoreApp.isInDesignMode()){
            //display this nag
            if ((!CJProduct.isRegistered())&&(wbs.getLastNagTime() == 0 || (CJIO.currentTimeMillis() - wbs.getLastNagTime()) > NAG_DELAY)){
                    hasMessage = true;
                    msg.add("1");
            }

            boolean didNag = false;
            if (Core.excessiveSp()) {
                if (Core.isSameFile()){
                    if (needNewNag(wbs)){
                        didNag = true;
                        hasMessage = true;
                        msg.add("3");
                    }
                }
            }

            // The last nag time is not updated between these two checks, so both codes can be
            // added in the same call.
            if (Core.excessiveDevices()) {
                if (Core.isSameFile()){
                    if (needNewNag(wbs)){
                        didNag = true;
                        hasMessage = true;
                        msg.add("4");
                    }
                }
            }

            // The extra code is added only when one of the two Core checks added its code.
            if (didNag){
                    msg.add("5");
            }

            if(hasMessage){
                    StringBuffer values = new StringBuffer();
                    for (int i=0;i<msg.size();i++){
                        map.put(Integer.toString(i),(String)msg.get(i));
                        values.append((String)msg.get(i));
                        values.append(",");
                    }
                    String dlgParameters = JSONOutputter.createJSONFormatForMap(map);

                    msgList.addItem(new JscriptSimple("window.Dialogs.open(\"licenseMessage\",\"/_common/lvl5/util/license_registration_problem.jsp\","+
                                               "{\"wbs\":top.wBrowserSession}," +
                                                     "{\"width\":\"500\", \"height\":\"300\", \"center\":\"yes\", \"help\":\"no\", \"resizable\":\"no\", \"status\":\"no\", \"modal\":\"true\"}, " +
                                                      dlgParameters +", null);"));
                     // Recording the time after the dialog suppresses further nags from this
                     // session for the next ten minutes.
                     wbs.setLastNagTime();
            }
        }

    }

    /**
     * Checks to see if it is legal to nag the user again.  Returns
     * true if we should display the message.
     */
    private static boolean needNewNag(WebBrowserSession wbs){
          // For example, a nag 300000 ms ago is under 600000, so this returns false.
          boolean needNewNag = (wbs.getLastNagTime() == 0 || (CJIO.currentTimeMillis() - wbs.getLastNagTime()) > NAG_DELAY);
          return needNewNag;
    }
}
