package com.callazo.green.web.actionset;

import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.PropertyResource;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.pagebuilders.ActionInfo;
import com.callazo.green.core.pagebuilders.ActionSetFileInfo;
import com.callazo.green.core.pagebuilders.ActionSetFileManager;
import com.callazo.green.core.pagebuilders.FacetFileInfo;
import com.callazo.green.web.actionset.processors.ActionTypeProcessor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * This class represents one ActionCategory in an Action and encapsulates all the information
 * about that ActionCategory.
 *
 */
public class ActionCategory {
    private static final CJTrace trace = new CJTrace(ActionCategory.class);
    private String displayName;             //the displayname of this actioncat
    private String name;                 //the actioncat's action file name
    private boolean disabled = true;            //true if this is disabled
    private Action parent;
    private String defaultInstance;
    /**
     * Both flags stay false unless the definition has a PROMOTE_INSTANCES or SHOW_SINGLE_INSTANCES
     * child.
     */
    private boolean promoteInstances = false;
    private boolean showSingleInstances = false; //Show the single than instance instead of promoting it
    private List<ActionInstance> actionInstances = new ArrayList<ActionInstance>();    //list of all ActionInstances

    public ActionCategory(String name, String displayName, Action action) {
        this.displayName = displayName;
        this.name = name;
        this.parent = action;
    }

    /**
     * A null name or display name is taken from the definition node instead.
     */
    public ActionCategory(String name, String displayName, Action action, CoreNode actionCatDefNode) {
        this.displayName = displayName;
        this.name = name;

        if (this.displayName == null)
            this.displayName = actionCatDefNode.getDisplayName();

        if (this.name == null)
            this.name = actionCatDefNode.getReferenceName();

        try {
            // A missing child leaves the false default in place.
            promoteInstances = actionCatDefNode.getChild("PROMOTE_INSTANCES").getBooleanAttribute(CoreNode.VALUE);
        } catch (CoreNotFoundException ignore) {
        }
        try {
            showSingleInstances = actionCatDefNode.getChild("SHOW_SINGLE_INSTANCES").getBooleanAttribute(CoreNode.VALUE);
        } catch (CoreNotFoundException ignore) {
        }

        this.parent = action;
    }

    /**
     * Builds the category's instances from the file manager's ActionInfo rows for this action and
     * category under the set's UI type. The parent must be set before getFilteredActionInfo,
     * because the lookup goes through getParentAction().
     */
    public ActionCategory(ActionSetFileManager fileManager, CoreNode actionCatDefNode, CoreNode actionInstanceDefNode, Action action) {      //gets all the actioninstances for this acccording to the actionsetfilemgr
        //sets the display name
        displayName = actionCatDefNode.getDisplayName();

        //sets the action category name
        name = actionCatDefNode.getReferenceName();

        try {
            promoteInstances = actionCatDefNode.getChild("PROMOTE_INSTANCES").getBooleanAttribute(CoreNode.VALUE);
        } catch (CoreNotFoundException ignore) {
        }

        try {
            showSingleInstances = actionCatDefNode.getChild("SHOW_SINGLE_INSTANCES").getBooleanAttribute(CoreNode.VALUE);
        } catch (CoreNotFoundException ignore) {
        }

        this.parent = action;                                        //sets the parent to this ActionCategory's parent Action

        List actionInstanceNames = fileManager.getFilteredActionInfo(null,
                action.getParentActionSet().getUiType(),
                getParentAction().getName(),
                getName());
        // Keyed by instance name, so several rows naming the same instance share one
        // ActionInstance.
        HashMap used = new HashMap();                                        //Map of all actioninstances already seen used to know when a new actioninsatnce need to be created

        //evaluate the actioninstance objects
        for (Iterator iterator = actionInstanceNames.iterator(); iterator.hasNext();) {
            ActionInfo instance = (ActionInfo) iterator.next();

            try {
                CoreNode defNode = actionInstanceDefNode;
                // The checks use the same instanceDefNode for every row, evaluated against the
                // action set's location. A failing check skips the row. A location that cannot be
                // found is logged and skips only that row.
                if (ActionTypeProcessor.doChecks(defNode, action.getParentActionSet().getLocationNode(defNode.getSession()))) {
                    ActionInstance actionInstance = (ActionInstance) used.get(instance.getActionInstance());

                    //if this facet is a reference to other maps
                    if(instance.getFileInfo().getType() == ActionSetFileInfo.TYPE_ACTION) {
                        // For TYPE_ACTION rows the instance definition comes from the referenced
                        // file. Each row adds its one named facet child to the shared instance, so
                        // an instance collects facets across rows.
                        defNode = ((FacetFileInfo)instance.getFileInfo()).getInstanceDefNode(actionCatDefNode.getSession(), instance.getActionInstance());

                        if (actionInstance == null) {
                            actionInstance = new ActionInstance(
                                    defNode.getReferenceName(), defNode.getDisplayName(),
                                    action.getParentActionSet().getLocationPath(), fileManager, this);
                            used.put(instance.getActionInstance(), actionInstance);
                            actionInstances.add(actionInstance);
                        }

                        actionInstance.addFacetToList(fileManager, defNode.getChild(instance.getFacet()));

                    } else {

                        if (actionInstance == null) {
                            // Other rows build the instance once from all sorted children of the
                            // definition node. Later rows with the same name add nothing. An empty
                            // instance is left out of the list but still recorded in used, so
                            // later rows do not rebuild it.
                            actionInstance = new ActionInstance(
                                    instance.getActionInstance(), instance.getDisplayName(),
                                    action.getParentActionSet().getLocationPath(), fileManager, defNode.getSortedChildren(), this);
                            if (!actionInstance.isEmpty())
                                actionInstances.add(actionInstance);
                            used.put(instance.getActionInstance(), actionInstance);
                        }

                    }

                    // Checked for every row, including rows that reuse an instance.
                    if (!actionInstance.isDisabled())
                        disabled = false;
                }
            } catch (CoreNotFoundException e) {
                trace.error("Can't get current location from actionSet", e);
            }
        }

        //find the default ActionInstance for this category
        ActionInfo defaultInfo = fileManager.getDefaultActionInfo(parent.getName(), parent.getParentActionSet().getUiType());
        // The default instance is set only when the default ActionInfo names this category,
        // compared ignoring case.
        if (defaultInfo != null)
            if (defaultInfo.getActionCategory().equalsIgnoreCase(name))
                this.defaultInstance = defaultInfo.getActionInstance();
    }

    /**
     * Programmatically set the disabled state for this ActionCategory.
     *
     * @param disabled the new disabled state
     */
    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }

    public void setParent(Action action) {
        this.parent = action;
    }

    /**
     * Programatically add an ActionInstance to this ActionCategory.
     *
     * @param actInst The ActionInstance
     */
    public void addInstance(ActionInstance actInst) {
        // Empty instances are dropped without notice. Only an enabled instance is re-parented and
        // clears this category's disabled flag.
        if (!actInst.isEmpty()) {
            if (!actInst.isDisabled()) {
                disabled = false;
                actInst.setParent(this);
            }

            actionInstances.add(actInst);
        }
    }

    /**
     * Creates an ActionInstance with the given name and facet defs and
     * and adds it to this ActionCategory.
     *
     * @param instanceName The name of the ActionInstance to create
     * @param displayName  The display name of the ActionInstance
     * @param location     The location path of the ActionInstance
     * @param fileManager  The file manager
     * @param facets       The facetdefs to add to the ActionInstance
     * @return the ActionInstance that is created
     */
    public ActionInstance addInstanceToList(String instanceName, String displayName, String location, ActionSetFileManager fileManager, List facets) {
        // fileManager must not be null here, and the parent action must be set, because
        // getDefaultActionInfo is called below.
        ActionInstance actInst = new ActionInstance(instanceName, displayName, location, fileManager, facets, this);

        //adds the actioninstance to this category
        addInstance(actInst);                        //add ActionInstance to the list

        //find the default ActionInstance for this category
        ActionInfo defaultInfo = fileManager.getDefaultActionInfo(parent.getName(), parent.getParentActionSet().getUiType());
        if (defaultInfo != null)
            if (defaultInfo.getActionCategory().equalsIgnoreCase(name))
                this.defaultInstance = defaultInfo.getActionInstance();

        return actInst;
    }

    public ActionInstance addInstanceToList(String name, String displayName, String location, List<Facet> facets, Facet defaultFacet) {
        // No file manager is passed, so the instance looks up no default facet itself.
        ActionInstance actInst = new ActionInstance(name, displayName, location, null, this);

        //adds the facets
        for (Facet facet : facets) {
            actInst.addFacet(facet);
        }
        // defaultFacet must not be null, because setDefaultFacet reads its name.
        actInst.setDefaultFacet(defaultFacet);

        //adds the actioninstance to this category
        addInstance(actInst);                        //add ActionInstance to the list

        // The first name added through this overload becomes the default instance, even if
        // addInstance dropped it as empty.
        if (defaultInstance == null)
            defaultInstance = name;

        return actInst;
    }
    /**
     * Returns the ActionInstance information associated with the given ActionInstance name.
     *
     * @param key
     * @return The ActionInstance infomation associated with the given key.
     */
    HashMap getActionInfoHashForInstance(String key, HashMap instanceMap) {
        // Returns null when the map is null or the key is absent. A non-HashMap value throws
        // ClassCastException.
        if (instanceMap != null)
            return (HashMap) instanceMap.get(key);
        else
            return null;
    }

    /**
     * @return the ActionCategory's display name
     */
    public String getDisplayName() {
        return displayName;
    }

    /**
     * @return the ActionCategory's Action file name
     */
    public String getName() {
        return name;
    }

    /**
     * @return true if this category is disabled
     */
    public boolean isDisabled() {
        return disabled;
    }

    public boolean areInstancesPromotable() {
        return promoteInstances;
    }

    public void setPromoteInstances(boolean v) {
        promoteInstances = v;
    }

    public boolean areSingleInstancesShown() {
        return showSingleInstances;
    }

    public void setShowSingleInstances(boolean v) {
        showSingleInstances = v;
    }

    public boolean isEmpty() {
        return actionInstances == null || actionInstances.size() == 0;
    }

    /**
     * Returns a List of ActionInstances for the given node. Removing any
     * which are not allowed for the node.
     *
     * @param node the location for which to get ActionInstances.
     * @return List of ActionInstances valid for the node.
     */
    public List<ActionInstance> getActionInstances(CoreNode node) {
        // These are keys into the "database" property resource. The comparisons below use the
        // localized names for the operator's locale.
        String MENU_NAME_REPORTS = "Reports";
        String MENU_NAME_NEW = "New_Report";
        String MENU_NAME_NONE = "NONE";

        // Keeps only instances with at least one facet the node may view, in stored order.
        List<ActionInstance> allowedActionInstances = new ArrayList<ActionInstance>();
        Iterator iter = actionInstances.iterator();
        while (iter.hasNext()) {
            ActionInstance actionInstance = (ActionInstance) iter.next();
            // Only add instances which have facets that are valid for this node.
            if (!actionInstance.getFacets(node).isEmpty()) allowedActionInstances.add(actionInstance);
        }

        Locale locale =node.getSession().getOperator().getUserLocale();
        PropertyResource pr = new PropertyResource(locale, "database");
        String reportsMenuName = pr.lookup(MENU_NAME_REPORTS);
        String newReportMenuName = pr.lookup(MENU_NAME_NEW);
        String noneMenuName = pr.lookup(MENU_NAME_NONE);

        // Reordering applies only under the action whose display name equals the localized
        // "Reports", and only when more than one instance remains.
        if (getParentAction().getDisplayName().equals (reportsMenuName) && allowedActionInstances.size() > 1) {
            sortMenu(allowedActionInstances,locale);
            // In the category shown as the localized "NONE", the entry named the localized
            // "New_Report" plus "..." is swapped with the last entry. For example, [Alpha, New
            // Report..., Zeta] becomes [Alpha, Zeta, New Report...].
            if (displayName.equals(noneMenuName) ) {
                int indexOfNewReport = -1;
                // The search runs over all instances, but the index is taken in the filtered list.
                for (Iterator iter1 = actionInstances.iterator(); iter1.hasNext();) {
                    final ActionInstance actionInstance = (ActionInstance) iter1.next();
                    if (actionInstance.getDisplayName().equals(newReportMenuName + "...") ) {
                        indexOfNewReport = allowedActionInstances.indexOf(actionInstance);
                        break;
                    }
                }
                // the new report entry may have been filtered out for this node
                if (indexOfNewReport >= 0) {
                    try {
                        Collections.swap(allowedActionInstances, indexOfNewReport, allowedActionInstances.size() - 1);
                    } catch (CJRuntimeException e) {
                        trace.error("Exception on ActionInstance swap", e);
                    }
                }
            }
        }
        return allowedActionInstances;
    }

    /**
     * Sorts the list in ascending order ignoring case.
     *
     * @param listToSort    The name of the List to sort
     */
    private void sortMenu(List<ActionInstance> listToSort,final Locale locale) {
        try {
            // Upper-cases display names in the operator's locale before comparing them.
            Collections.sort(listToSort ,new Comparator<ActionInstance>() {
                public int compare(ActionInstance actionInstanceCompareFrom, ActionInstance actionInstanceCompareTo) {
                    return actionInstanceCompareFrom.getDisplayName().toUpperCase(locale).compareTo(actionInstanceCompareTo.getDisplayName().toUpperCase(locale));
                }
            });
        } catch (CJRuntimeException e) {
            trace.error("Exception while sorting Report Menu", e);
        }
    }

    public ActionInstance getActionInstanceByName(String name) {
        for (ActionInstance actionInstance : actionInstances) {
            // Exact, case-sensitive match on the name; the first match wins.
            if (actionInstance.getName().equals(name))
                return actionInstance;
        }
        return null;
    }

    /**
     * Get the default facet for this category, if any is defined.
     *
     * @return the facet to display, or null if none is found.
     */
    public Facet getFallbackFacet(CoreNode node) {
        // Check for default instance
        if (defaultInstance != null) {
            // The default instance comes first; a missing instance or a disabled or absent facet
            // falls through to the scan.
            ActionInstance instance = getActionInstanceByName(defaultInstance);
            if (instance != null) {
                Facet defaultFacet = instance.getFallbackFacet(node);
                if (defaultFacet != null && !defaultFacet.isDisabled())
                    return defaultFacet;
            }
        }

        // Use the first valid facet of the first instance.
        List actionInstances = getActionInstances(node);

        // Uses the filtered and possibly reordered list, so for reports the fallback follows the
        // menu order.
        for (Iterator iter = actionInstances.iterator(); iter.hasNext();) {
            ActionInstance actInst = (ActionInstance) iter.next();
            if (actInst.isDisabled())
                continue;

            Facet defaultFacet = actInst.getFallbackFacet(node);
            if (defaultFacet != null)
                return defaultFacet;
        }
        return null;
    }

    public Action getParentAction() {
        return parent;
    }

    public String toString() {
        return getName() + " (" + getDisplayName() + ") disabled=" + isDisabled();
    }
}
