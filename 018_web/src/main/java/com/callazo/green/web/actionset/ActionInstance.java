package com.callazo.green.web.actionset;

import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.pagebuilders.ActionInfo;
import com.callazo.green.core.pagebuilders.ActionSetFileManager;
import com.callazo.green.web.actionset.processors.ActionTypeProcessor;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * One instance within a category, holding the facets it offers. It stays disabled until a facet
 * that is not disabled is added.
 */
public class ActionInstance {
    private static final CJTrace trace = new CJTrace(ActionInstance.class);
    private String displayName;        //displayname of this ActionInstance
    private String name;            //Action instance file name
    private boolean disabled = true;           //true if al of it's facets are disabled
    private ActionCategory parent;
    private String defaultFacet;
    private String location;           //valuetree path to the location for this instance
    private String uniqueId;
    private List<Facet> facets = new ArrayList<Facet>();   //list of all facets for this ActionInstance

    /**
     * Creates an empty ActionInstance; facets are added afterwards.
     *
     * @param name
     * @param displayName
     * @param location
     * @param fileManager may be null, then no default facet is looked up
     * @param actionCat
     */

    public ActionInstance(String name, String displayName, String location, ActionSetFileManager fileManager, ActionCategory actionCat) {
        this.parent = actionCat;
        this.displayName = displayName;
        this.name = name;
        this.location = location;


        // The default facet applies only when the default ActionInfo names this instance, ignoring
        // case. The parent's action and action set must already be set.
        if (fileManager != null) {
            ActionInfo defaultInfo = fileManager.getDefaultActionInfo(parent.getParentAction().getName(),
                    parent.getParentAction().getParentActionSet().getUiType());
            if (defaultInfo != null)
                if (defaultInfo.getActionInstance().equalsIgnoreCase(this.name))
                    this.defaultFacet = defaultInfo.getFacet();
        }
    }

    /**
     * fileManager must not be null, because it is used after the loop. facetDefNodeList holds
     * CoreNodes.
     */
    ActionInstance(String name, String displayName, String location, ActionSetFileManager fileManager, List facetDefNodeList, ActionCategory actCat) {
        //sets the name
        this.displayName = displayName;

        //sets the ActionInstance names
        this.name = name;

        //set the location for this instance
        this.location = location;

        //sets it's parent to this actioninstance's parent ActionCategory
        this.parent = actCat;

        CoreNode locNode = null;
        //evaluate the facetfileinfos and add them to it's facets vector
        for (Iterator iterator = facetDefNodeList.iterator(); iterator.hasNext();) {
            CoreNode facetDefNode = (CoreNode) iterator.next();
            // The location is evaluated from the first facet node and then reused. If evaluation
            // fails, it is retried on the next facet, and the facets before the first success are
            // not added.
            if (locNode == null) {
                try {
                    // Check Hidden
                    locNode = facetDefNode.evalToNode(location);
                } catch (CoreExpressionException e) {
                    trace.error("Failed to find the location for this ActionSet so cannot determine if facet should be hidden, not showing it", e);
                }
            }

            // Facets that fail the checks are left out.
            if (locNode != null && ActionTypeProcessor.doChecks(facetDefNode, locNode)) {
                addFacetToList(fileManager, facetDefNode);
            }

        }

        ActionInfo defaultInfo = fileManager.getDefaultActionInfo(parent.getParentAction().getName(), parent.getParentAction().getParentActionSet().getUiType());
        if (defaultInfo != null)
            if (defaultInfo.getActionInstance().equalsIgnoreCase(this.name))
                this.defaultFacet = defaultInfo.getFacet();
    }

    /**
     * Adds a facet to this ActionInstance.
     *
     * @param facet The Facet to add to the ActionInstance
     */
    public void addFacet(Facet facet) {
        // Any facet that is not disabled clears the flag, even one that is then not stored because
        // it is hidden or has no path.
        if (!facet.isDisabled())
            disabled = false;

        // Only stored facets are re-parented to this instance.
        if (!facet.isHidden()){
            if (facet.hasPath()) {
                facets.add(facet);
                facet.setParent(this);
            } else {
                // Logged only when general tracing is on.
                if (trace.general) trace.error("Facet "+facet.toString()+" does not have a path, not included in instance "+this.toString());
            }
        }
    }

    public void setDefaultFacet(Facet facet) {
        // Only the name is kept; it is resolved later through getFacetByName. facet must not be
        // null.
        defaultFacet = facet.getName();
    }

    /**
     * Creates a Facet with the given Facet info and and adds it to this ActionInstance
     *
     * @param fileManager
     * @param facetDefNode
     */
    public void addFacetToList(ActionSetFileManager fileManager, CoreNode facetDefNode) {
        // The parent category, action and action set must be set, because the lookup walks up that
        // chain.
        ActionInfo info = fileManager.getActionInfo(
                getParentActionCategory().getParentAction().getParentActionSet().getUiType(),
                getParentActionCategory().getParentAction().getName(),
                getParentActionCategory().getName(),
                getName(),
                facetDefNode.getReferenceName());
        Facet f = new Facet(info, facetDefNode, this);
        addFacet(f);
    }

    public CoreNode getLocationNode(CoreDataSession cs) throws CoreNotFoundException {
        try {
            // An expression failure is rethrown as CoreNotFoundException carrying its text.
            return cs.getRoot().evalToNode(getLocationPath());
        } catch (CoreExpressionException e) {
            throw new CoreNotFoundException(e.toString());
        }
    }

    public String getLocationPath() {
        if (location == null)
            return parent.getParentAction().getParentActionSet().getLocationPath();
        else
            return location;
    }

 /**
     * @return the unique identifier for this action instance (not the same as instance name)
     */
    public String getUniqueId() {
        return uniqueId;
    }

    /**
     * Sets the unique identifier for this action instance
     * @param id the uniqueid
     */
    public void setUniqueId(String id) {
        uniqueId = id;
    }

    /**
     * @return the ActionInstance's display name
     */
    public String getDisplayName() {
        return displayName;
    }

    /**
     * @return the ActionInstance's action file name
     */
    public String getName() {
        return name;
    }

    /**
     * @return true if this ActionInstance is disabled
     */
    public boolean isDisabled() {
        return disabled;
    }

    public boolean isEmpty() {
        return facets == null || facets.size() == 0;
    }

    /**
     * Returns a List of Facets for the given node. Removing any
     * which are not allowed for the node.
     *
     * @param node the location for which to get facets.
     * @return List of facets valid for the node.
     */
    public List<Facet> getFacets(CoreNode node) {
        CoreNode mylocation;
        try {
            // Evaluates the action set's path from the given node, not this instance's own
            // location. If evaluation fails, an empty list is returned, so no facets are visible.
            mylocation = node.evalToNode(parent.getParentAction().getParentActionSet().getLocationPath());
            List<Facet> allowedFacetsList = new ArrayList<Facet>();
            for (Facet facet : facets) {
                if (facet.hasViewPriv(mylocation))
                    allowedFacetsList.add(facet);
            }
            return allowedFacetsList;
        } catch (CoreExpressionException e) {
            return new ArrayList<Facet>(0);
        }
    }

    public Facet getFacetByName(String name, CoreNode node) {
        CoreNode mylocation;
        try {
            mylocation = node.evalToNode(parent.getParentAction().getParentActionSet().getLocationPath());
            for (Facet facet : facets) {
                // The first facet with the name decides. Without view privilege the result is
                // null, even if a later facet has the same name.
                if (facet.getName().equals(name)) {
                    if (facet.hasViewPriv(mylocation)) return facet;
                    else return null;
                }
            }
            return null;
        } catch (CoreExpressionException e) {
            return null;
        }
    }

    /**
     * Get the default facet for this instance, if any is defined.
     *
     * @return the facet to display, or null if none is found.
     */
    public Facet getFallbackFacet(CoreNode node) {
        CoreNode mylocation;
        try {
            mylocation = node.evalToNode(parent.getParentAction().getParentActionSet().getLocationPath());
            // Check for default facet name
            if (defaultFacet != null) {
                // Check for view priv
                Facet facet = getFacetByName(defaultFacet, node);
                // The default facet is used only if it exists, is viewable and is not disabled.
                // Otherwise the first enabled, viewable facet in insertion order is returned.
                if (facet != null && !facet.isDisabled()) {
                    return facet;
                }
            }

            for (Facet facet : facets) {
                if (!facet.isDisabled() && facet.hasViewPriv(mylocation))
                    return facet;
            }
            return null;
        } catch (CoreExpressionException e) {
            return null;
        }
    }

    public ActionCategory getParentActionCategory() {
        return parent;
    }

    void setParent(ActionCategory actionCat) {
        parent = actionCat;
    }

    public String toString() {
        return getName() + " (" + getDisplayName() + ") disabled=" + isDisabled() + " - " + getLocationPath();
    }

    /**
     * @return a unique id for this instance: the action set version id followed by the action,
     * category and instance names
     *
     */


    public String getVersionId() {
        ActionCategory cat = getParentActionCategory();
        Action action = cat.getParentAction();
        ActionSet as = action.getParentActionSet();
        // The parts are joined with no separator, so "v1" + "reports" + "default" + "view" gives
        // "v1reportsdefaultview".
        return as.getVersionId() + action.getName() + cat.getName() + getName();
    }

}
