package com.callazo.green.web.actionset.processors;

import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.pagebuilders.ActionSetFileManager;
import com.callazo.green.web.actionset.Action;
import com.callazo.green.web.actionset.ActionCategory;

/**
 * This class will process the oldaction action sets accordingly
 */
public class OldActionProcessor extends ActionTypeProcessor
{

    private static final CJTrace trace = new CJTrace(OldActionProcessor.class);

	/**
	 * This method will create the actioncategory for the actionset. At
	 * this point there will only be one actioncategory so we will add the
	 * first child of the default node.
	 * @param actionDefNode the CoreNode that defines this action
	 * @param action the Action calling this
	 */
	public void createActionCategories(ActionSetFileManager actionSetDef, CoreNode actionDefNode, Action action) {
	    try {
	        // Only the "default" child is a category, with its own "default" child as the single
	        // instance. If either is missing, an error is logged and no category is added.
	        CoreNode actionCategoryDefNode = actionDefNode.getChild("default");
	        if (showCategory(actionCategoryDefNode, action))
	        {
	            // The instance node is looked up only after the category has passed showCategory.
	            CoreNode actionInstanceDefNode = actionCategoryDefNode.getChild("default");
	            ActionCategory actCat = new ActionCategory(actionSetDef, actionCategoryDefNode, actionInstanceDefNode, action);
	            addCategory(actCat);
	        }
	    }
	    catch (CoreNotFoundException e) {
	        trace.error("Could not find action instance definition for action def node " + actionDefNode.getFullPath(),e);
	    }
	}
}
