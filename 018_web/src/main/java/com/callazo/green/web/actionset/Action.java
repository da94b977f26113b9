package com.callazo.green.web.actionset;

import com.callazo.green.addonsupport.web.Page;
import com.callazo.green.addonsupport.web.SimplePage;
import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.pagebuilders.ActionInfo;
import com.callazo.green.core.pagebuilders.ActionSetFileManager;
import com.callazo.green.core.ui.UserSession;
import com.callazo.green.web.actionset.processors.ActionTypeProcessor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * This class represents one Action in the ActionSet and encapsulates all the information
 * about that action.
 *
 */
public class Action {
    private static final CJTrace trace = new CJTrace(Action.class);
    private String displayName;                   //this is the name of the action ex:-Change Settings
    private String actionName;                   //this is the file name of the action ex:-changesettings
    private List<ActionCategory> actionCategories = new ArrayList<ActionCategory>();  //list of ActionCategories
    private boolean disabled = true;             //true only if all AC's are disabled
    private ActionSet parent;
    private String defaultCategory;
    private String hovertext;
    private final String ACTION_NAME_REPORTS = "reports";
    /**
     * Creates an action with a single default category and instance holding one view facet for the given url.
     *
     * @param actionName the action name
     * @param displayName the display name
     * @param url the url of the view facet
     * @param parent the action set
     * @param us the user session
     */

    public Action(String actionName, String displayName, String url, ActionSet parent, UserSession us) {
        // The single category and instance are both named "default" and take the action set's
        // location. The action is enabled outright here, whatever the facet's own disabled state.
        this.actionName = actionName;
        this.displayName = displayName;
        this.hovertext=displayName;
        this.parent = parent;
        ActionCategory category = new ActionCategory("default", "default", this);
        ActionInstance instance = new ActionInstance("default", "default", parent.getLocationPath(), null, category);
        Page page = new SimplePage("view", "view", "", 1000, url, true);
        instance.addFacet(new Facet(page, instance, us));
        category.addInstance(instance);
        actionCategories.add(category);
        disabled = false;
    }

    /**
     * Builds the action from an action-set entry. The action name comes from the entry node
     * itself; display name, process type and hover text come from the definition node it points
     * to. A missing definition throws, but a failing processor is only logged.
     */
    public Action(ActionSetFileManager fileManager, CoreNode actionSet_DefNode, ActionSet actionSet) {

        parent = actionSet;
        CoreNode actionDefNode = null;
        try {
            actionDefNode = actionSet_DefNode.getCoreNodeAttribute(CoreNode.DEFINITION);
        } catch (CoreNotFoundException e) {
            throw new CJRuntimeException("Could not find definition for action at " + actionSet_DefNode.getFullPath());
        }
        actionName = actionSet_DefNode.getReferenceName();

        //sets the display name
        displayName = actionDefNode.getDisplayName();

        //get the Action's type (Table,singlelayer,etc) from the action file
        String type = actionDefNode.getAttribute(CoreNode.PROCESS_TYPE);

        //get the information that goes in the hovertext popup.
        hovertext = actionDefNode.hasAttribute(CoreNode.HOVER_TEXT_KEY) ? actionDefNode.getAttribute(CoreNode.HOVER_TEXT_KEY) : null;

        //get the appropriate processor for the Action type we are working with
        ActionTypeProcessor processor = ActionTypeProcessor.getProcessor(type);

        //let the ActionTypeProcessor build us our list of ActionCategories
        try {
            // A CJRuntimeException from the processor is logged, not rethrown, so the constructor
            // still completes. The disabled flag and category list below are read from the
            // processor either way.
            processor.createActionCategories(fileManager, actionDefNode, this);
        } catch (CJRuntimeException e) {
            trace.error("CJRuntimeException while running the " + getName() + " Action's processor", e);
        }

        //figure out if this Action is disabled
        this.disabled = processor.allCategoriesAreDisabled();
        //get the list of ActionCategories from the processor
        actionCategories = processor.getActionCategoryList();

        //if the List is more than one element and the name is the reports action, sort it.
        if (actionCategories.size() > 1 && actionName.equals(ACTION_NAME_REPORTS)) {
            try {
                Collections.sort(actionCategories, new Comparator<ActionCategory>() {
                    public int compare(ActionCategory actionCategoryCompareFrom, ActionCategory actionCategoryCompareTo) {
                        return actionCategoryCompareFrom.getDisplayName().toUpperCase().compareTo(actionCategoryCompareTo.getDisplayName().toUpperCase());
                    }
                });
            } catch (CJRuntimeException e) {
                trace.error("Exception while sorting ActionCategories", e);
            }
        }

        // Only the category name is kept; getFallbackFacet resolves it later and falls back to a
        // scan if no category has that name.
        ActionInfo defaultInfo = fileManager.getDefaultActionInfo(actionName, actionSet.getUiType());
        if (defaultInfo != null) {
            defaultCategory = defaultInfo.getActionCategory();
        }
    }

    /**
     * Adding an enabled category clears disabled, but adding a disabled one never sets it back, so
     * here the flag only goes from true to false. The category is re-parented to this action.
     */
    public void addCategory(ActionCategory category) {
        if (!category.isDisabled()) {
            disabled = false;
        }
        category.setParent(this);
        actionCategories.add(category);
    }

    /**
     * Returns a List of categories that are valid for a particular node.
     *
     * @param node the node for which to retrieve valid categories
     * @return the list of categories.
     */
    public List<ActionCategory> getActionCategories(CoreNode node) {
        // Builds a new list on every call, in category order. A category is kept only if at least
        // one of its instances has a facet the node may view.
        List<ActionCategory> allowedActionCategories = new ArrayList<ActionCategory>();
        Iterator iter = actionCategories.iterator();
        while (iter.hasNext()) {
            ActionCategory actionCategory = (ActionCategory) iter.next();
            // Only add catagories which have facets that are valid for this node.
            if (!actionCategory.getActionInstances(node).isEmpty())
                allowedActionCategories.add(actionCategory);
        }
        return allowedActionCategories;
    }

    public ActionCategory getActionCategoryByName(String name, CoreNode node) {
        // Exact, case-sensitive match on the name; the first match wins.
        for (ActionCategory actionCategory : actionCategories) {
            if (actionCategory.getName().equals(name))
                return actionCategory;
        }
        return null;
    }

    /**
     * Get the default facet for this action, if any is defined.
     *
     * @return the Facet to display, or null if none is found.
     */
    public Facet getFallbackFacet(CoreNode node) {
        // Check for default category
        if (defaultCategory != null) {
            // Tries the default category first. If it is absent or gives no enabled facet, the
            // scan below runs.
            ActionCategory category = getActionCategoryByName(defaultCategory, node);
            if (category != null) {
                Facet defaultFacet = category.getFallbackFacet(node);
                if (defaultFacet != null && !defaultFacet.isDisabled())
                    return defaultFacet;
            }
        }

        // Find the first facet from the first category and first instance.
        for (ActionCategory actCat : actionCategories) {
            // Scans in list order, skipping disabled categories and instances; the first non-null
            // facet wins. Instances come from getActionInstances(node), so only those with a
            // viewable facet are tried.
            if (actCat.isDisabled())
                continue;
            List actionInstances = actCat.getActionInstances(node);
            for (Iterator iter2 = actionInstances.iterator(); iter2.hasNext();) {
                ActionInstance actInst = (ActionInstance) iter2.next();
                if (actInst.isDisabled())
                    continue;

                Facet defaultFacet = actInst.getFallbackFacet(node);
                if (defaultFacet != null)
                    return defaultFacet;
            }
        }
        return null;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getName() {
        return actionName;
    }

    public boolean isDisabled() {
        return disabled;
    }

    protected boolean isEmpty() {
        return actionCategories == null || actionCategories.size() == 0;
    }

    public ActionSet getParentActionSet() {
        return parent;
    }

    public String toString() {
        return getName() + " (" + getDisplayName() + ") disabled=" + isDisabled();
    }

    public String getHoverText() {
        return hovertext;
    }
}
