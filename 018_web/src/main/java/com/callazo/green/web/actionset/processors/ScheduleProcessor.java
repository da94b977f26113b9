/*
 * Adds schedule action categories when scheduling applies at the current location. It first
 * decides whether scheduling applies from the location or the product setting. It then reads the
 * category definitions from "#scheduleCategories" and the shared default instance from the
 * definition's default/default child. Each category becomes an ActionCategory holding one instance
 * pointing at the action set's location. At locations in category 8192, a category is kept only
 * when the schedule cache reports schedulable nodes for it.
 */
package com.callazo.green.web.actionset.processors;

import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.main.CoreProduct;
import com.callazo.green.core.pagebuilders.ActionSetFileManager;
import com.callazo.green.core.sched.ScheduleUtility;
import com.callazo.green.web.actionset.Action;
import com.callazo.green.web.actionset.ActionCategory;

import java.util.Iterator;
import java.util.List;

public class ScheduleProcessor extends ActionTypeProcessor {
    private static final CJTrace trace = new CJTrace(ScheduleProcessor.class);

    /**
     * Adds one schedule Action Category per category definition, each holding the default
     * schedule Action Instance, to the current Action.
     *
     * @param fileManager   base file location for saving file generated
     * @param actionDefNode root Action Set Definition node
     * @param action        Root Action node
     */
    @Override
    public void createActionCategories(ActionSetFileManager fileManager, CoreNode actionDefNode, Action action) {
        try
        {
            boolean hasSchedulingHere = false;
            CoreNode currentLocation = fileManager.getLocationCoreNode();
            // The && binds tighter than ||, so the product setting decides when the location is
            // null, or when it is neither in category 8192 nor of node type 31. For example, a
            // null location uses CoreProduct.doesHierSchedules(), while a node of type 31 always
            // has scheduling.
            if ((currentLocation == null) || (!(currentLocation.isInCategory(8192))) && (currentLocation.getNodeType() != 31)) {
                hasSchedulingHere = CoreProduct.doesHierSchedules();
            } else {
                hasSchedulingHere = true;
            }

            if (!hasSchedulingHere) {
                return ;
            }                 

            // An evaluation failure here is caught below, logged and rethrown as
            // CJRuntimeException.
            List actionCategoryDefList = actionDefNode.evalToNode(PATH_TO_ACTIONCATEGORYLIST_DEF).getSortedChildren();
            CoreNode actionInstanceDefNode = null;
            try {
                // Without the default/default instance node, no category is added and the method
                // returns normally after logging.
                actionInstanceDefNode = actionDefNode.getChild("default").getChild("default");
            } catch (CoreNotFoundException e) {
                trace.error("Failed to find the default instance node for Schedules");
                return ;
            }
            
            
            // Every category receives an instance built from the same definition node, so
            // categories differ only by name, display name and definition node.
            for (Object anActionCategoryDefList : actionCategoryDefList) {
                CoreNode actionCategoryDefNode = (CoreNode) anActionCategoryDefList;
                
                // only include categories which have content
                if (currentLocation != null && currentLocation.isInCategory(8192) ) {
                	// Only locations in category 8192 are filtered; elsewhere every category
                	// definition is shown, and showCategory is never consulted.
                	if (!ScheduleUtility.SchedCatCache.hasSchedulableNodes(currentLocation, actionCategoryDefNode.getReferenceName())) {
                		continue;
                	}                	
                }
                ActionCategory actCat = new ActionCategory(actionCategoryDefNode.getReferenceName(),
                        actionCategoryDefNode.getDisplayName(),
                        action,
                        actionCategoryDefNode);    

                // The instance path is always the action set's location path, whatever the
                // category.
                actCat.addInstanceToList(actionInstanceDefNode.getReferenceName(),
                        actionInstanceDefNode.getDisplayName(),
                        action.getParentActionSet().getLocationPath(),
                        fileManager,
                        actionInstanceDefNode.getSortedChildren());

                addCategory(actCat);
            }
        }
        catch (CoreExpressionException e) {
            trace.error("Could not create action categories for action def node " + actionDefNode.getFullPath(), e);
            throw new CJRuntimeException("Could not create action categories for action def node " + actionDefNode.getFullPath());
        }
    }

    private static final String PATH_TO_ACTIONCATEGORYLIST_DEF = "#scheduleCategories";
    public static final String HIER_SCHEDULES_FEATURE = "doesHierSchedules";
}
