/*
 * Builds and holds the list of Action objects shown for one tree location, action-set type and UI
 * type, and answers lookups against it. Construction swaps a link node for its target, records the
 * target's path, then calls refresh. Refresh rebuilds the list from the definition child that
 * matches the session's UI type, and registers the nodes it read with an optional ActionSetCache
 * so that later changes can trigger another refresh. Each refresh draws a new version id from a
 * shared static counter, and equals compares only these ids. The lookup methods filter the stored
 * actions per node by whether an action yields any action categories for it.
 */
package com.callazo.green.web.actionset;

import com.callazo.green.addonsupport.web.util.PolledChangeWatcher;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.PropertyResource;
import com.callazo.green.common.web.UrlBean;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.NodeAttribute;
import com.callazo.green.core.pagebuilders.ActionInfo;
import com.callazo.green.core.pagebuilders.ActionSetFileInfo;
import com.callazo.green.core.pagebuilders.ActionSetFileManager;
import com.callazo.green.core.pagebuilders.CJInvalidFileException;
import com.callazo.green.core.pagebuilders.JspActionInfo;
import com.callazo.green.core.pagebuilders.PageNotMadeException;
import com.callazo.green.core.ui.ActionSetHelper;
import com.callazo.green.core.ui.PlatformUtility;
import com.callazo.green.core.ui.UserSession;
import com.callazo.green.web.InvalidLocationException;
import com.callazo.green.web.LocationRequest;
import com.callazo.green.web.PlatformUserSession;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * The ActionSet class maintains a list of actions in a particular location in the tree.
 * <p>
 * ActionSets register the nodes they depend on with their change watcher, so that changes
 * affecting the displayed actions can be detected.
 * </p>
 **/

public class ActionSet extends ActionSetHelper {
    private static final CJTrace trace = new CJTrace(ActionSet.class);

    /**
     * Shared by all instances; it is read and advanced only inside the synchronized
     * incrementVersionId, so each refresh gets a distinct id.
     */
    private static long versionNumber = 0;

    /**
     * Reassigned to a fresh list at the start of every refresh, and to an empty list when the
     * action set or its definition is not found.
     */
    List actions = new ArrayList();

    private String versionId;
    private String actionSetType;
    private String uiType;
    /**
     * Path of the link node the set was built from, or null when the constructor's node was not a
     * link; fromLinkNode depends on this.
     */
    private String linkNodePath;
    private static final File DEFAULT_AREA_GRAPHIC = new File(CJProduct.getWebrootDir(), "/_common/lvl5/default_area_graphic.jsp");

    public String getLinkPath() {
        return linkNodePath;
    }

    public boolean fromLinkNode() {
        return (linkNodePath != null);
    }

    public String getType() {
        return actionSetType;
    }

    /**
     * Any type other than exactly "action-set" counts as a popup; because the constructor turns a
     * null type into "action-set", a set built with null returns false.
     */
    public boolean isLogicPopup() {
        if (actionSetType.equals("action-set")) {
            return false;
        } else {
            return true;
        }
    }

    private String actionSetLocation;

    /**
     * Builds a set with no change watcher, so every register call does nothing and no change is
     * ever reported for it.
     */
    public ActionSet(CoreNode gdi, String actType) {
        this(gdi, actType, null);
    }

    /**
     * Receives every node registration made during refresh; when it is null, both register methods
     * do nothing.
     */
    ActionSetCache changeWatcher;
    /**
     * Constructs the action set for a given tree location.
     *
     * @param gdi   The tree node. If it is a link, its target is used.
     * @param actType The type of actionset to display
     * @param changeWatcher - The object the nodes of this action set are registered with, may be null
     */
    protected ActionSet(CoreNode gdi, String actType, ActionSetCache changeWatcher) {
        // Assigned before refresh runs so that the nodes read during the first build are
        // registered with it.
        this.changeWatcher = changeWatcher;

        if (trace.general)
            trace.info("****************** going thru actionSet ******************");
        final UserSession us = gdi.getSession().getUserSession();
        uiType = us.getUITypeString();
        if (actType == null) {
            actType = "action-set";
        }
        actionSetType = actType;
        // A node in the category the trace calls a link is replaced by its target, so actions come
        // from the target while the link path is kept. If the target is not found the error is
        // logged and the link node itself is used, with linkNodePath already set.
        if (gdi.isInCategory(268435456)) {
            try {
                linkNodePath = gdi.getPath();
                gdi = gdi.getCoreNodeAttribute(CoreNode.TARGET);
                if (trace.general)
                    trace.info("node is a LINK, creating action set using it's TARGET");
            } catch (CoreNotFoundException e) {
                trace.error("Target node for link not found ", e);
            }
        }
        // Only the path is kept; refresh through a CoreDataSession resolves it again in that
        // session.
        actionSetLocation = gdi.getPath();

        refresh(gdi);
    }

    /**
     * Rebuilds from the node at the stored location in the supplied session; ActionSetCache calls
     * this after a change.
     */
    public void refresh(final CoreDataSession cds) {
        refresh(cds.getExpectedNode(actionSetLocation));
    }

    /**
     * Rebuilds the whole list: drops earlier registrations, takes a new version id, watches the
     * action-set node structurally and each view-info node for two attributes, then builds one
     * Action per sorted definition child. A CoreNotFoundException anywhere leaves an empty list,
     * and the version id has still advanced.
     */
    private void refresh(final CoreNode inNode) {
        if (trace.general) {
            trace.info("Generating ActionSet for action-set type: " + actionSetType);
        }
        actions = new ArrayList();

        // Old registrations are removed first, so nodes no longer read cannot keep marking the
        // cache as changed.
        if (changeWatcher != null) {
            changeWatcher.clearRegistrations();
        }

        final UserSession us = inNode.getSession().getUserSession();
        versionId = incrementVersionId();
        try {
            CoreNode actionSet = getFileSetNode(inNode, actionSetType);
            final ActionSetFileManager afm = new ActionSetFileManager(inNode, actionSetType);
            // Runs before the definitions are read, so the Actions built below see the default or
            // replacement graphic through afm.
            addDefaultGraphicIfMissing(inNode,afm);
            register(actionSet, null, true);

            // Gathers the type 48 children of every type 47 child of the action-set node; these
            // are watched only for the two attributes below, not structurally.
            List fileList = actionSet.getChildrenByType((short) 47);
            List viewInfoList = new ArrayList(fileList.size());

            for (Object o1 : fileList) {
                CoreNode fileNode = (CoreNode) o1;
                viewInfoList.addAll(fileNode.getChildrenByType((short) 48));
            }

            Set attrs = new HashSet(2);
            attrs.add(CoreNode.ACTION_CATEGORY);
            // The display name attribute is looked up for the operator's locale, so only a change
            // to that locale's name is watched.
            attrs.add(NodeAttribute.lookup(CoreNode.DISPLAY_NAME, actionSet.getSession().getOperator().getUserLocale()));

            for (Object o : viewInfoList) {
                CoreNode viewInfo = (CoreNode) o;
                register(viewInfo, attrs, false);
            }

            // The same category test as in addDefaultGraphicIfMissing; such nodes are also watched
            // structurally themselves.
            if (inNode.isInCategory(8192)) {
                register(inNode, null, true);
            }

            // The definition is chosen by UI type; lookup failures that reach the catch below
            // leave the set empty.
            CoreNode definitionAS = actionSet.getCoreNodeAttribute(CoreNode.DEFINITION);
            definitionAS = definitionAS.getChild(us.getUITypeString());
            final List defActionsList = definitionAS.getSortedChildren();
            for (Object o : defActionsList) {
                CoreNode actionDef = (CoreNode) o;
                // Build an Action for each action definition of the current UI type
                Action action = new Action(afm, actionDef, this);
                // Special case for the security domains action: it depends on a system setting
                if (action.getName().equalsIgnoreCase("enablesecuritydomains")){
                    CoreNode security;
                    try {
                        // If the setting cannot be evaluated, the action is kept; it is dropped
                        // only when the setting exists and its value is "false", ignoring case.
                        security = inNode.evalToNode("/trees/config/system/uisettings/enablesecuritydomains");
                    }catch(CoreExpressionException e){
                        security=null;
                    }
                    if (security!=null)
                        if (security.getValueString().equalsIgnoreCase("false"))
                            continue; // skip the EnableSecurityDomains action
                }
                if (!action.isEmpty())
                    actions.add(action);
            }

            // Runs after the definition loop, so the placeholder is added only when no definition
            // produced a non-empty action.
            addDefaultTimeMachinePageIfEmpty(actionSet.getSession().getUserSession());

            if (trace.detail) {
                generateTraceForActionSet(this, inNode);
            }
        }
        catch (CoreNotFoundException e) {
            // Any actions added before the failure are discarded.
            actions = new ArrayList(0);
            trace.error("Expected actionset or definition was not found.", e);
        }
    }

    /**
     * Adds the default area graphic for networks, locations in the platform tree and command components
     * when no graphics are present, and replaces phantom graphics with the default graphic.
     * @param inNode The node
     * @param afm The ActionSetFileManager instance
     */
    private void addDefaultGraphicIfMissing(CoreNode inNode, ActionSetFileManager afm){
        final int nt=inNode.getNodeType();
        // By operator precedence this reads nt==9, or (nt==5 and in tree 1), or in category 8192;
        // for example, a type 5 node outside tree 1 qualifies only through the category.
        final boolean canHaveDefaultAreaGraphic=nt==9 || nt==5 && inNode.isInTree(1) || inNode.isInCategory(8192);
        if (canHaveDefaultAreaGraphic){
            List graphics=afm.getFilteredActionInfo(null,null,"graphics",null);
            // With no graphics the default is added, except for category 8192 nodes. Those nodes,
            // and any node that already has graphics, take the else branch, which only swaps
            // phantom entries; with no graphics it does nothing.
            if (graphics.size()<1 && !inNode.isInCategory(8192)){
                try {
                    // If adding fails the set simply has no graphic.
                    afm.add(DEFAULT_AREA_GRAPHIC);
                } catch (CJInvalidFileException e) {
                    // ignore fail silently
                }
            }else{
                // replace phantom graphics with the default graphic
                for(final Object o : graphics){
                    final ActionInfo oldInfo=(ActionInfo) o;
                    if (oldInfo.getFileInfo().isPhantom()){
                        try{
                            // The wrapper keeps the old entry's category, instance, facet and
                            // flags but points at the default graphic.
                            final ActionSetFileInfo newFileInfo=new DefaultGraphicFileInfo(oldInfo,DEFAULT_AREA_GRAPHIC);
                            // If remove or add throws, the failure is ignored and the loop moves
                            // on to the next graphic.
                            afm.remove(oldInfo);
                            afm.add(newFileInfo);
                        }catch(CJInvalidFileException e){
                            // ignore fail silently
                        }
                    }
                }
            }
        }
    }

    /**
     * Provides a default page to be shown in the time lapse view (aka TimeMachine)
     * when the action set has no actions and therefore no pages to be displayed.
     *
     * @param us the user session, which is evaluated to determine if a time lapse view is running or not.
     */
    private void addDefaultTimeMachinePageIfEmpty(final UserSession us) {
        // Applies only when the list is empty and the session's time machine is running; the cast
        // requires a PlatformUserSession.
        if (actions.isEmpty()) {
            final boolean isInTimeLapseView = ((PlatformUserSession) us).isTimeMachineStarted();
            if (isInTimeLapseView) {
                final String url = "/_common/lvl5/util/timelapse_no_page.jsp";
                final PropertyResource resource = new PropertyResource(us.getOperator().getUserLocale(), "database");
                // The display name comes from the "database" property resource for the operator's
                // locale.
                final Action action = new Action("default", resource.lookup("Default"), url, this, us);
                actions.add(action);
            }
        }
    }

    /**
     * Walks action, category, instance and facet for the given node and logs each one; refresh
     * calls it only when detail tracing is on.
     */
    private static void generateTraceForActionSet(ActionSet actSet, CoreNode inNode) {
        trace.info("ActionSet: " + actSet.getLocationPath() +
                " type: " + actSet.getType() +
                " ui: " + actSet.getUiType() +
                " id: " + actSet.getVersionId());

        for (final Object action : actSet.getActions(inNode)) {
            Action a = (Action) action;

            trace.info("  Action: " + a.getDisplayName());
            for (final Object anActionCategory : a.getActionCategories(inNode)) {
                ActionCategory ac = (ActionCategory) anActionCategory;

                trace.info("    ActionCategory: " + ac);
                for (final Object anActionInstance : ac.getActionInstances(inNode)) {
                    ActionInstance ai = (ActionInstance) anActionInstance;

                    trace.info("      Instance: " + ai);
                    for (final Object aFacet : ai.getFacets(inNode)) {
                        Facet f = (Facet) aFacet;

                        trace.info("        Facet: " + f + " url=" + f.getPath(inNode.getSession().getUserSession()));
                    }
                }
            }
        }
    }

    /**
     * Forwards a node's dbid to the change watcher, turning null attributes into an empty set so
     * the watcher never receives null. Does nothing when the node or the watcher is null.
     */
    public void register(final CoreNode coreNode, final Set<NodeAttribute> attributes, final boolean structural) {
        if (coreNode != null && changeWatcher != null) {
            Set<NodeAttribute> attrs = attributes;
            if (attrs == null) {
                attrs = Collections.emptySet();
            }
            changeWatcher.register(coreNode.getDbidObject(), attrs, structural);
            if(trace.verbose) trace.info(coreNode.getPath()+"."+attrs+" registered");
        }
    }

    /**
     * Passes an extra polled watcher to the cache, whose isChanged then polls it; without a cache
     * the watcher is not kept.
     */
    public void register(final PolledChangeWatcher watcher) {
        if (changeWatcher != null) {
            changeWatcher.addWatcher(watcher);
        }
    }

    /**
     * Returns the counter before it is incremented, in base 36: the ids run "0" to "z", and 36
     * becomes "10". Synchronizing on the class keeps concurrent refreshes from sharing an id.
     */
    private static synchronized String incrementVersionId() {
        return Long.toString(versionNumber++, Character.MAX_RADIX);
    }

    /**
     * Returns the first action with exactly this name, or null if that action has no categories
     * for the node; a later action with the same name is not tried.
     */
    public Action getActionByName(String actionName, final CoreNode cn) {
        for (Object action1 : actions) {
            Action action = (Action) action1;
            if (action.getName().equals(actionName)) {
                List categories = action.getActionCategories(cn);
                if (categories.isEmpty()) {
                    return null;
                } else {
                    return action;
                }
            }
        }
        return null;
    }

    /**
     * Resolves the stored location in the given session and returns the first action with any
     * category there; both an unresolvable path and no matching action raise
     * InvalidLocationException.
     */
    public Action getFirstAction(LocationRequest locationRequest, CoreDataSession cs) throws InvalidLocationException {
        CoreNode coreNode = null;
        try {
            coreNode = getLocationNode(cs);
        } catch (CJException e) {
            throw new InvalidLocationException("Invalid gql path " + e.getMessage());
        }

        for (Object action1 : actions) {
            Action action = (Action) action1;
            List<ActionCategory> ac = action.getActionCategories(coreNode);
            if (!ac.isEmpty()) {
                return action;
            }
        }

        throw new InvalidLocationException("No actions available for " + locationRequest.toString());
    }

    public String getVersionId() {
        return versionId;
    }

    /**
     * @param coreNode - the Item selected
     * @return the fallback Facet, or null if there is not one available
     */
    public Facet getFallbackFacet(final CoreNode coreNode) {
        // Disabled actions are skipped; in list order, the first enabled action that offers a
        // fallback facet wins.
        for (Object action1 : actions) {
            Action action = (Action) action1;
            if(!action.isDisabled()){
                Facet defaultFacet = action.getFallbackFacet(coreNode);
                if (defaultFacet != null) {
                    return defaultFacet;
                }
            }
        }

        return null;
    }

    /**
     * Builds a new list on every call, holding only the actions with at least one category for the
     * node, in stored order.
     */
    public List getActions(final CoreNode coreNode) {
        List allowedActionsList = new ArrayList();
        for (Object action1 : actions) {
            Action action = (Action) action1;
            List categories = action.getActionCategories(coreNode);
            if (!categories.isEmpty()) {
                allowedActionsList.add(action);
            }
        }
        return allowedActionsList;
    }

    /**
     * Checks the action, category, instance and facet named in the URL in that order, going deeper
     * only while each part is present. A missing part ends the check as valid, the first part that
     * does not resolve throws, and a null request is accepted.
     */
    public void validateLocationRequest(LocationRequest locationRequest, CoreDataSession cs) throws InvalidLocationException {
        if(locationRequest == null) return;

        CoreNode coreNode = null;
        try {
            coreNode = getLocationNode(cs);
        } catch (CJException e) {
            throw new InvalidLocationException( "Invalid gql path "+e.getMessage() );
        }

        UrlBean urlBean = locationRequest.getUrlBean();

        if (urlBean.getAction() != null) {
            Action newAction = getActionByName(urlBean.getAction(), coreNode);
            if (newAction == null) {
                throw new InvalidLocationException("Invalid action " + locationRequest.toString());
            }

            if (urlBean.getActionCategory() != null) {
                ActionCategory newActionCategory = newAction.getActionCategoryByName(urlBean.getActionCategory(), coreNode);
                if (newActionCategory == null) {
                    throw new InvalidLocationException("Invalid category " + locationRequest.toString());
                }

                if (urlBean.getActionInstance() != null) {
                    ActionInstance newActionInstance = newActionCategory.getActionInstanceByName(urlBean.getActionInstance());
                    if (newActionInstance == null) {
                        throw new InvalidLocationException("Invalid instance " + locationRequest.toString());
                    }

                    if (urlBean.getFacet() != null) {
                        Facet facet = newActionInstance.getFacetByName(urlBean.getFacet(), coreNode);
                        if (facet == null) {
                            throw new InvalidLocationException("Invalid facet " + locationRequest.toString());
                        }
                    }
                }
            }
        }
    }

    public String getLocationPath() {
        return actionSetLocation;
    }

    public CoreNode getLocationNode(CoreDataSession cs) throws CoreNotFoundException {
        try {
            // Evaluates the stored path from the session's root, so the node belongs to that
            // session.
            return cs.getRoot().evalToNode(actionSetLocation);
        } catch (CoreExpressionException e) {
            // converted to CoreNotFoundException so that the caller doesn't have to catch both
            throw new CoreNotFoundException(e.toString());
        }
    }

    public String getUiType() {
        return uiType;
    }

    @Override
    public boolean equals(Object actionSet) {
        // Two sets are equal only when their version ids match, and each refresh draws a new id.
        if ((actionSet == null) || (!getVersionId().equals(((ActionSet)actionSet).getVersionId()))) {
            return false;
        }
        return true;
    }

    /**
     * Used ONLY by ActionSet.addDefaultGraphicIfMissing
     */
    private static class DefaultGraphicFileInfo extends ActionSetFileInfo {
        /**
         * Takes the old entry's file as its own but builds a single graphics JSP action info that
         * points at the portable path of the default graphic. It copies the display name and the
         * disabled and hidden flags from the old entry.
         */
        public DefaultGraphicFileInfo(ActionInfo oldInfo, File defaultFile){
            this.file = oldInfo.getFileInfo().getFile();
            JspActionInfo info = new JspActionInfo("graphics", oldInfo.getActionCategory(), oldInfo.getActionInstance(), oldInfo.getFacet(), PlatformUtility.makePortablePath(defaultFile), false, "lvl5");
            info.setDisplayName(oldInfo.getDisplayName());
            info.setDisabled(oldInfo.isDisabled());
            info.setHidden(oldInfo.isHidden());
            List actionInfoList = new ArrayList(1);
            actionInfoList.add(0, info);
            setActionInfo(actionInfoList);
        }

        /**
         * Cannot be removed; refresh, display generation and file-node updates do nothing, and it
         * reports itself as phantom.
         */
        @Override
        public boolean canRemove() {
            return false;
        }

        @Override
        public void generateDisplay() throws PageNotMadeException { }
        public CoreNode getBackingCoreNodeForActionInfo(ActionInfo actionInfo, CoreNode actionSet) throws CoreNotFoundException { return null; }
        @Override
        public String getNameRelativeToHomeDirectory() { return file.getName(); }
        @Override
        public ProcessType getType() { return TYPE_JSP; }
        public void refresh() throws CJInvalidFileException { }
        public void updateFileNode(CoreNode fileNode) throws CJInvalidFileException { }
        @Override
        public boolean isPhantom() { return true; }
    }
}
