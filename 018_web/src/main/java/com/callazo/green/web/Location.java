/*
 * Tracks a user's current position as a tree node, held as database ids, plus a facet chosen in
 * the action set for that node. update turns a requested URL into a node (by dbid, by absolute
 * path or by a path relative to the current node). It then walks down action, category, instance
 * and facet, and uses the session's default facet at the first level the URL leaves out.
 * updateCurrentFacet finds the same facet again after the node's action set may have changed, and
 * falls back to ever plainer requests. Action set, action, category and instance are never stored
 * but are read upward from the current facet, so all of them fail while no facet is set. The
 * remaining methods build URLs, compare locations and pick the page to show, where a "page"
 * request parameter overrides the facet's own page.
 */
package com.callazo.green.web;

import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.CJSequenceException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.web.UrlBean;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.ui.UserSession;
import com.callazo.green.web.actionset.Action;
import com.callazo.green.web.actionset.ActionCategory;
import com.callazo.green.web.actionset.ActionInstance;
import com.callazo.green.web.actionset.ActionSet;
import com.callazo.green.web.actionset.Facet;

import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;

public class Location
{
    /**
     * Name of the request parameter that, when present, replaces the current facet's page in
     * getCurrentPage, hasOverridePage and doesCurrentPageExist.
     */
    public static final String PAGE_OVERRIDE_PARAM = "page";
    public static final String LOCATION_COUNT_PARAM = "lcount";

    private static final CJTrace trace = new CJTrace(Location.class);

    /**
     * Current tree node as database ids; only element 0 is ever used to fetch the node. Starts as
     * a single id of 1 until update sets it. This class only replaces the array as a whole and
     * never writes its elements, which is why the copy constructor can share it.
     */
    private Long[] treeLocationDbid = { new Long(1) };

    /**
     * Snapshot taken by update when asked to save one; hasTreeLocationPathChanged and
     * getPreviousActionSet compare against it. Stays null until such an update.
     */
    private Location oldLocation = null;

    /**
     * Location count of the last request passed to update; -1 means no update has finished yet.
     */
    private int count = -1;

    /**
     * The only stored part of the selection; the action set, action, category and instance are all
     * reached from it through parent links.
     */
    private Facet currentFacet;

    public Location()
    {

    }

    /**
     * Copies only the node ids and the facet, not the snapshot or the count, so a snapshot never
     * chains to earlier snapshots.
     */
    public Location(Location sourceLocation)
    {
        treeLocationDbid = sourceLocation.treeLocationDbid;
        currentFacet = sourceLocation.currentFacet;
    }

    /**
     * Resolves the request against this location and replaces the node and the facet, returning
     * the same request object. The node is resolved first because the action set is then looked up
     * for that node. The node is already replaced by the time the facet steps run, so a throw
     * there does not restore it.
     */
    public synchronized LocationRequest update(LocationRequest locationRequest, PlatformUserSession parentUserSession, boolean saveOldLocation)
            throws InvalidLocationException, InvalidActionSetException
    {
        // Taken before any field changes, so it holds the location as it was before this request.
        if (saveOldLocation)
            oldLocation = new Location(this);

        CoreDataSession cds = null;

        try
        {
            try
            {
                // Closed in the finally block whatever happens below, including when a later step
                // throws.
                cds = CoreDataSession.open(parentUserSession, 1);
            }
            catch (CoreDatabaseException e)
            {
                if (trace.general)
                    trace.error("Could not open CoreDataSession to update location", e);
                throw new CJRuntimeException("Could not open CoreDataSession to update location: " + e);
            }

            UrlBean urlBean = locationRequest.getUrlBean();

            // When only dbids are given, the path is filled in from the first dbid's node so the
            // bean carries both forms; a missing node becomes InvalidLocationException.
            if (urlBean.hasDbids() && urlBean.getGqlPath() == null)
            {
                try
                {
                    urlBean.setGqlPath(cds.getNode(urlBean.getDbids()[0]).getPath());
                }
                catch (CoreNotFoundException e)
                {
                    if (trace.general)
                        trace.error("Could not find location in request using dbid path:'" + locationRequest, e);
                    throw new InvalidLocationException("Could not find location in request using dbid path:'" + locationRequest + "',"+e);
                }
            }

            if (trace.verbose)
                trace.info("Location requested: " + urlBean.getGqlPath() + "." +urlBean.getActionSet()+ "." + urlBean.getAction() + "." + urlBean.getActionCategory() + "." + urlBean.getActionInstance() + "." + urlBean.getFacet() + " for wbs=" + parentUserSession.getId());

            // Dbids win over any path; the path is consulted only when there are no dbids.
            if (urlBean.hasDbids())
                treeLocationDbid = urlBean.getDbids();
            else //might have set gqlPath above, so we can't assume it is null
            {
                // An absolute request is evaluated from the root and must carry a non-empty path,
                // otherwise it is rejected.
                if (locationRequest.isAbsolute())//use specified gql if there is one AND request is absolute
                {
                    String gqlPath = urlBean.getGqlPath();
                    if (gqlPath.length() > 0)
                    {
                        try
                        {
                            treeLocationDbid = new Long[] { cds.getRoot().evalToNode(gqlPath).getDbidObject() };
                        }
                        catch (CoreExpressionException e)
                        {
                            if (trace.general)
                                trace.error("Invalid GQL Expression in request:'" + locationRequest, e);
                            throw new InvalidLocationException("Invalid GQL Expression in request:'" + locationRequest + "'," + e);
                        }
                    }
                    else
                        throw new InvalidLocationException("Absolute request with no gql path specified");
                }
                else if (urlBean.getGqlPath().length() > 0) //relative gql from old location
                {
                    try
                    {
                        // A relative path is evaluated from the node still held in
                        // treeLocationDbid, so this must run before the field is replaced. For
                        // example, with current id 42 the path is evaluated from node 42 and the
                        // result's id becomes the only element.
                        CoreNode oldNode = cds.getNode(treeLocationDbid[0]);
                        treeLocationDbid = new Long[] { oldNode.evalToNode(urlBean.getGqlPath()).getDbidObject() }; //throws
                    }
                    catch (CoreExpressionException e)
                    {
                        if (trace.general)
                            trace.error("Could not find old location when trying to get a new location using a relative path:'" + locationRequest, e);
                        throw new InvalidLocationException("Could not find location in request using relative path:'" + locationRequest + "'," + e);
                    }
                    catch (CoreNotFoundException e)
                    {
                        if (trace.general)
                            trace.error("Could not find location in request using relative path:'" + locationRequest, e);
                        throw new InvalidLocationException("Could not find location in request using relative path:'" + locationRequest + "'," + e);
                    }
                }//if there is no gql at all, keep old location
            }


            // From here the resolved node picks the action set; the name defaults to "action-set"
            // when the URL gives none.
            CoreNode locationCoreNode = getTreeLocationNode(cds);
            final String actionSetName = urlBean.getActionSet() != null ? urlBean.getActionSet() : "action-set";
            ActionSet newActionSet = parentUserSession.getActionSetCache().getActionSet(locationCoreNode, actionSetName);
           
            // A set with no actions for this node raises InvalidActionSetException, which
            // updateCurrentFacet catches apart from InvalidLocationException.
            if(newActionSet.getActions(locationCoreNode).isEmpty())
                throw new InvalidActionSetException("No action set found for " + locationCoreNode.getPath());

            // Cleared first, so any throw below leaves no facet, and getCurrentFacet then throws
            // until a later update succeeds.
            currentFacet = null;
            // The walk goes down the URL parts. At the first part that is missing, it takes the
            // session's default facet for the deepest part found. For example, action "edit" with
            // category "main" and no instance gets the default facet of category "main". A named
            // part that doesn't exist throws instead of defaulting.
            if (urlBean.getAction() == null)
                currentFacet = parentUserSession.getDefaultFacet(newActionSet, locationCoreNode);
            else
            {
                Action newAction = newActionSet.getActionByName(urlBean.getAction(), locationCoreNode);
                if (newAction == null)
                    throw new InvalidLocationException("Bad location URI, specified action,'" + urlBean.getAction() + "' not found");

                if (urlBean.getActionCategory() == null)
                    currentFacet = parentUserSession.getDefaultFacet(newAction, locationCoreNode);
                else
                {
                    ActionCategory newActionCategory = newAction.getActionCategoryByName(urlBean.getActionCategory(), locationCoreNode);
                    if (newActionCategory == null)
                        throw new InvalidLocationException("Bad location URI, specified category,'" + urlBean.getActionCategory() + "' not found");

                    if (urlBean.getActionInstance() == null)
                        currentFacet = parentUserSession.getDefaultFacet(newActionCategory, locationCoreNode);
                    else
                    {
                        ActionInstance newActionInstance = newActionCategory.getActionInstanceByName(urlBean.getActionInstance());
                        if (newActionInstance == null)
                            throw new InvalidLocationException("Bad location URI, specified instance,'" + urlBean.getActionInstance() + "' not found");

                        if (urlBean.getFacet() == null)
                            currentFacet = parentUserSession.getDefaultFacet(newActionInstance, locationCoreNode);
                        else
                        {
                            // Only when every level is named is the facet taken purely by name,
                            // with no default.
                            currentFacet = newActionInstance.getFacetByName(urlBean.getFacet(), locationCoreNode);
                            if (currentFacet == null)
                                throw new InvalidLocationException("Bad location URI, specified facet,'" + urlBean.getFacet() + "' not found");
                        }
                    }
                }
            }

            // The default lookups may also return null; this turns that into
            // InvalidLocationException.
            if (currentFacet == null)
                throw new InvalidLocationException("Can't find a default facet for Location specified in URI:" + locationRequest);

            // The trace walks up from the new facet, so it shows the parents actually chosen.
            if (trace.verbose)
                trace.info("Location changed to:" + getCurrentActionInstance().getLocationPath() + "."
                           + getCurrentActionSet().getType() + "." + getCurrentAction().getName() + "."
                           + getCurrentActionCategory().getName() + "." + getCurrentActionInstance().getName() + "."
                           + getCurrentFacet().getName());

            return locationRequest;
        }
        finally
        {
            // Runs on success and on every exception, so the count is recorded and waiters are
            // woken even when the update fails.
            if (cds != null)
                cds.close();
            count = locationRequest.getLocationCount();//NB. Don't increment
            if (trace.detail)
                trace.info("About to notify thread of location assignment.  Count=" + count + ", wbs=" + parentUserSession.getId());
            // Wakes every thread waiting on this object's monitor; getCount now returns the count
            // recorded just before.
            notifyAll();
        }
    }

    /**
     * Finds the current facet again in the node's action set as the cache now returns it. It
     * tries, in turn: the same names, a matching instance id, replaying the full URI through
     * update, the same action set alone, and finally the default action set.
     */
    public synchronized LocationRequest updateCurrentFacet(PlatformUserSession parentUserSession) throws InvalidLocationException, InvalidActionSetException
    {
        // With no facet there is nothing to match, so update runs with an empty first argument and
        // the default set name "action-set".
        if (currentFacet == null)
        {
            if (trace.detail)
                trace.info("updatingCurrentFacet has no current facet, so using empty request");
            return update(new LocationRequest("", "action-set"), parentUserSession, false);
        }

        if (trace.detail)
            trace.info("updatingCurrentFacet is looking for: "+ currentFacet.toString());

        // Encoded before anything changes, so the fallback below can replay the exact current
        // selection.
        LocationRequest originalRequest = new LocationRequest(LocationRequest.encodeLocationUri(currentFacet));

        CoreDataSession cds = null;
        try {
            // This session is closed in finally; each nested update call opens and closes its own.
            cds = CoreDataSession.open(parentUserSession);

            Facet newFacet = null;

            CoreNode locationCoreNode = getTreeLocationNode(cds);

            // Fetched by the current set's type, so a set the cache now returns in place of the
            // old one for this node is used.
            ActionSet newActionSet =
                    parentUserSession.getActionSetCache().getActionSet(locationCoreNode, getCurrentActionSet().getType());

            // first try to find the same action in the new action set
            Action newAction = newActionSet.getActionByName(getCurrentAction().getName(), locationCoreNode);

            if (newAction != null)
            {
                // then try to find the same category in the same action in the new action set
                newFacet = findFacetInNewActionSet(currentFacet, newAction, locationCoreNode);
            }

            // On a direct hit only the facet is swapped. Unlike update, this path saves no
            // snapshot, leaves the count alone and does not call notifyAll.
            if (newFacet != null)
            {
                currentFacet = newFacet;
                return new LocationRequest(LocationRequest.encodeLocationUri(currentFacet));
            }
            else
            {
                try
                {
                    // Replays the saved URI through full resolution, which also records the
                    // request's count; each exception type picks a different, plainer retry below.
                    return update(originalRequest, parentUserSession, false);
                }
                catch (InvalidLocationException e)
                {
                    if (trace.detail)
                        trace.info("updatingCurrentFacet - current facet is not valid, so getting requested actionset only");
                    // Retries with only the action set name taken from the saved request, so
                    // update falls back to that set's default facet.
                    return update(new LocationRequest("", originalRequest.getUrlBean().getActionSet()), parentUserSession, false);
                }
                catch (InvalidActionSetException e)
                {
                    // In this case, the basic action isn't there either, so just get the default.
                    // This is a bad situation, but is worth a try
                    if (trace.detail)
                        trace.info("updatingCurrentFacet - current actionset is not valid, attempting to use default");
                    // Last resort, using the same default set name as update.
                    return update(new LocationRequest("", "action-set"), parentUserSession, false);
                }
            }
        } catch (CoreDatabaseException cdex) {
            if (trace.general)
                trace.error("Unable to get a core data session", cdex);
            // A database failure while opening the session becomes the unchecked
            // CJRuntimeException, as in update.
            throw new CJRuntimeException("Unable to get a core data session " + cdex);
        }
        finally
        {
            if (cds != null)
                cds.close();
        }
    }

    /**
     * Looks for the old facet in the given action, first by matching category, instance and facet names,
     * then by matching the unique ID of the instance.
     *
     * @return null if not found
     */
    private Facet findFacetInNewActionSet(Facet oldFacet, Action newAction, CoreNode node)
    {
        // Step one matches by name at each level, category then instance then facet; any miss
        // drops through to the id search.
        ActionCategory newActionCategory =
                newAction.getActionCategoryByName(oldFacet.getParentActionInstance().getParentActionCategory().getName(), node);

        if (newActionCategory != null)
        {
            // Now try to find the same instance in the category in the same action in the new action set
            ActionInstance newActionInstance =
                    newActionCategory.getActionInstanceByName(oldFacet.getParentActionInstance().getName());

            if (newActionInstance != null)
            {
                // finally try to find the same facet in the instance in the category in the action in the new action set
                Facet newFacet = newActionInstance.getFacetByName(oldFacet.getName(), node);
                // A found instance that lacks the facet name also falls through to the id search.
                if (newFacet != null) return newFacet;
            }
        }

        // We can't find the same instance in the same category in the same action in the new action set

        // We should now go through all categories in the new action looking for the same instance in the new actionset
        Iterator actionIter = newAction.getActionCategories(node).iterator();
        // Step two scans every category's instances for one whose unique id equals the old
        // instance's, ignoring case, so "AB12" matches "ab12". Both ids must be non-null.
        while (actionIter.hasNext())
        {
            ActionCategory actionCategory = (ActionCategory) actionIter.next();
            Iterator catIter = actionCategory.getActionInstances(node).iterator();
            while (catIter.hasNext())
            {
                // The first id match ends the search even if that instance has no facet of the old
                // name, in which case null is returned.
                ActionInstance actionInstance = (ActionInstance) catIter.next();
                // If we have unique IDs and they match...
                if (actionInstance.getUniqueId() != null && oldFacet.getParentActionInstance().getUniqueId() != null)
                    if (actionInstance.getUniqueId().equalsIgnoreCase(oldFacet.getParentActionInstance().getUniqueId()))
                        // We have found the new instance
                        return  actionInstance.getFacetByName(oldFacet.getName(), node);
            }
        }
        return null;
    }


    /**
     * Builds a bean holding the shared dbid array and the name of each level. Returns null when
     * there is no facet, because the getters then throw.
     */
    public synchronized UrlBean getUrl()
    {
        try
        {
            UrlBean url = new UrlBean();
            url.setDbids(treeLocationDbid);
            url.setActionSet(getCurrentActionSet().getType());
            url.setAction(getCurrentAction().getName());
            url.setActionCategory(getCurrentActionCategory().getName());
            url.setActionInstance(getCurrentActionInstance().getName());
            url.setFacet(getCurrentFacet().getName());

            return url;
        }
        catch (InvalidLocationException e)
        {
            return null;
        }
    }

    /**
     * A null session fails inside getNode and lands in the Throwable branch, which throws
     * CJSequenceException. Any other unexpected failure on a healthy session becomes
     * InvalidLocationException.
     */
    public synchronized CoreNode getTreeLocationNode(CoreDataSession session) throws InvalidLocationException
    {
        if (treeLocationDbid == null)
            throw new InvalidLocationException("Bad Location URI - location not initalized");
        try
        {
            return session.getNode(treeLocationDbid[0]);
        }
        catch (CoreNotFoundException e)
        {
            if (trace.general)
                trace.error("Bad Location URI - invalid Core DBID value " + treeLocationDbid[0], e);
            throw new InvalidLocationException("Bad Location URI - invalid Core DBID value " + treeLocationDbid[0]);
        } catch (Throwable th) {
            if (session == null || !session.isHealthy()) {
                if (trace.detail)
                    trace.info("Session either is null or is not healthy - throwing CJSequenceException");
                // Core session has been destroyed
                throw new CJSequenceException("Session has been closed - ignoring this exception");
            } else {
                throw new InvalidLocationException("getTreeLocationNode called on uninitialized Location");
            }
        }
    }

    /**
     * Follows a link only one level: a node in that category is replaced by its TARGET node, and
     * the target is not checked again. A missing target becomes InvalidLocationException.
     */
    public CoreNode getEvaluatedTreeLocation(CoreDataSession session) throws InvalidLocationException
    {
        CoreNode treeLocation = getTreeLocationNode(session);

        // follow LINK nodes to their target
        if (treeLocation.isInCategory(268435456))
        {
            try
            {
                treeLocation = treeLocation.getCoreNodeAttribute(CoreNode.TARGET);
            }
            catch (CoreNotFoundException e)
            {
                if (trace.general)
                    trace.error("Bad target " + treeLocation.getAttribute(CoreNode.TARGET) + " on LINK node at " + treeLocationDbid, e);
                throw new InvalidLocationException("Bad target " + treeLocation.getAttribute(CoreNode.TARGET) + " on LINK node at " + treeLocationDbid);
            }
        }

        return treeLocation;
    }

    /**
     * The node comes from the current instance, not from treeLocationDbid, so it can differ from
     * getTreeLocationNode. A missing facet throws inside the try, and the catch maps it as
     * getTreeLocationNode does.
     */
    public CoreNode getInstanceLocationNode(CoreDataSession session) throws InvalidLocationException
    {
        try
        {
            return getCurrentActionInstance().getLocationNode(session);
        } catch (Throwable th) {
            if (session == null || !session.isHealthy()) {
                if (trace.detail)
                    trace.info("Session either is null or is not healthy - throwing CJSequenceException");
                // Core session has been destroyed
                throw new CJSequenceException("Session has been closed - ignoring this exception");
            } else {
                throw new InvalidLocationException("getInstanceLocationNode called on uninitialized Location");
            }
        }
    }


    /**
     * Compares only the first ids, and reports true until an update has saved a snapshot.
     */
    public boolean hasTreeLocationPathChanged()
    {
        if(oldLocation == null)
            return true;
        return !treeLocationDbid[0].equals(oldLocation.treeLocationDbid[0]);
    }



    /**
     * Requires equal dbid arrays and equal facets. A Location with no facet is never equal to
     * anything, not even itself, because getCurrentFacet throws. Each object's lock is taken only
     * while its own facet is read.
     */
    @Override
    public boolean equals(Object obj)
    {
        if (!(obj instanceof Location))
            return false;
        Location l = (Location)obj;

        try
        {
            if (l == null || ((treeLocationDbid != null || l.treeLocationDbid != null) && treeLocationDbid.length != l.treeLocationDbid.length))
                return false;

            // Ids are compared by Long value, element by element, so {5,7} equals {5,7} but {5}
            // fails the length check above.
            for (int i = 0; i < treeLocationDbid.length; i++)
            {
                if (!treeLocationDbid[i].equals(l.treeLocationDbid[i]))
                    return false;
            }

            return getCurrentFacet().equals(l.getCurrentFacet());
        }
        catch (InvalidLocationException e)
        {
            return false;
        }
    }

    /**
     * Only the first ids are compared, by numeric value, and facets are ignored. Two null arrays
     * count as equal, and an empty array on either side gives false.
     */
    public boolean isTreeLocationEqualTo(Location l)
    {
        boolean retVal = false;
        if (l != null)
        {
            if (treeLocationDbid == null && l.treeLocationDbid == null)
                retVal = true;
            else if ((treeLocationDbid.length > 0) && (l.treeLocationDbid.length > 0))
                retVal = treeLocationDbid[0].longValue() == l.treeLocationDbid[0].longValue();
        }
        return retVal;
    }

    /**
     * Stays -1 until the first update records a request's count.
     */
    public int getCount()
    {
        return count;
    }

    /**
     * Each of these getters climbs one parent link from the level below, down to getCurrentFacet,
     * so all throw InvalidLocationException when no facet is set.
     */
    public ActionSet getCurrentActionSet() throws InvalidLocationException
    {
        return getCurrentAction().getParentActionSet();
    }

    /**
     * Reads the snapshot saved by update, so an update with saving must have run first.
     */
    public ActionSet getPreviousActionSet() throws InvalidLocationException
    {
        return oldLocation.getCurrentActionSet();
    }

    public Action getCurrentAction() throws InvalidLocationException
    {
        return getCurrentActionCategory().getParentAction();
    }

    public ActionCategory getCurrentActionCategory() throws InvalidLocationException
    {
        return getCurrentActionInstance().getParentActionCategory();
    }

    public ActionInstance getCurrentActionInstance() throws InvalidLocationException
    {
        return getCurrentFacet().getParentActionInstance();
    }

    public synchronized Facet getCurrentFacet() throws InvalidLocationException
    {
        if (currentFacet == null)
            throw new InvalidLocationException("Facet is undefined");

        return currentFacet;
    }


	@Override
	public String toString() {
		// Uses display names and the action set's location path, unlike getUrl, which uses plain
		// names; with no facet it gives "Invalid Location".
		try {
			Facet facet = getCurrentFacet();
			ActionInstance instance = facet.getParentActionInstance();
			ActionCategory category = instance.getParentActionCategory();
			Action action = category.getParentAction();

			return action.getParentActionSet().getLocationPath() + " [" +
					action.getDisplayName() + ":" +
					category.getDisplayName() + ":" +
					instance.getDisplayName() + ":" +
					facet.getDisplayName() +
					"]";
		} catch (InvalidLocationException e) {
			return "Invalid Location";
		}
	}

    //These are the interfaces for the overrides

    public boolean doesCurrentPageExist(UserSession us, HttpServletRequest request)
        throws InvalidLocationException
    {
        // An override page is taken to exist without any check; only the facet's base document is
        // checked.
        if (getPageFromRequest(request) == null)
            return getCurrentFacet().doesBaseDocumentExist(us);
        else
            return true;
    }

    public String getCurrentBaseDocument()
        throws InvalidLocationException
    {
        return getCurrentFacet().getBaseDocumentPath();
    }

    public String getCurrentPage(UserSession us, HttpServletRequest request)
        throws InvalidLocationException
    {
        // The override page wins; otherwise the facet gives the path for this user session.
        if (getPageFromRequest(request) == null)
            return getCurrentFacet().getPath(us);
        else
            return getPageFromRequest(request);
    }

    public boolean hasOverridePage(HttpServletRequest request)
    {
        return (getPageFromRequest(request) != null);
    }

    public String getOverridePage(HttpServletRequest request)
    {
        return getPageFromRequest(request);
    }

    private String getPageFromRequest(HttpServletRequest request)
    {
        // Passes the raw parameter through CJIO.urlQueryToString; callers treat a null result as
        // no override.
        return CJIO.urlQueryToString(request.getParameter(Location.PAGE_OVERRIDE_PARAM));
    }

}
