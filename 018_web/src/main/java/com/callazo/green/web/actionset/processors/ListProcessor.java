package com.callazo.green.web.actionset.processors;

import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.NodeAttribute;
import com.callazo.green.core.pagebuilders.ActionInfo;
import com.callazo.green.core.pagebuilders.ActionSetFileManager;
import com.callazo.green.web.actionset.Action;
import com.callazo.green.web.actionset.ActionCategory;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * This class will process the base action sets accordingly
 */
public class ListProcessor extends ActionTypeProcessor {

  private static final CJTrace trace = new CJTrace(ListProcessor.class);

  public void createActionCategories(ActionSetFileManager fileManager, CoreNode actionDefNode, Action action) {
    try {
      // The categories node is looked up by action name. If it is missing, nothing is created and
      // the error is logged.
      CoreNode actionCategoryDefParent = fileManager.getCategoriesNode(action.getName());
      //Mark the fact that this was referenced so we can see if the operator has permissions to see it
      action.getParentActionSet().register(actionCategoryDefParent, null, true);

      // The shared instance definition sits at default/default under the action node. Every
      // category built below uses it.
      CoreNode actionInstanceDefNode = actionDefNode.getChild("default").getChild("default");
      Set displayAttr = new HashSet(1);
      // The display name attribute is localized for the operator, so that re-rendering follows
      // renames in that language.
      displayAttr.add(NodeAttribute.lookup(CoreNode.DISPLAY_NAME, actionCategoryDefParent.getSession().getOperator().getUserLocale()));

      Set acAttr = new HashSet(1);
      acAttr.add(CoreNode.ACTION_CATEGORY);
      // This list contains the valid action infos for this UI Type which have the given actionset
      List actionInfoForThisAction = fileManager.getFilteredActionInfo(null, action.getParentActionSet().getUiType(), action.getName(), null);

      // We register any CoreNodes that might affect our visible categories with the parent action set
      // We also set the action category string of the corresponding actionInfos to "default" if their category was not defined in CoreTree
      for (Iterator iterator = actionInfoForThisAction.iterator(); iterator.hasNext();) {
        ActionInfo actionInfo = (ActionInfo) iterator.next();

        String actionCategory = actionInfo.getActionCategory();
        if (!actionCategoryDefParent.hasChild(actionCategory)) {
          // Changes the shared ActionInfo so that one without a category node falls into
          // "default".
          actionInfo.setActionCategory("default");
        }
        else {
          // We need to re-render if the name of a action category changes so we register that
          CoreNode categoryNode = actionCategoryDefParent.getChild(actionCategory);
          action.getParentActionSet().register(categoryNode, displayAttr, false);
          try {
            // A missing backing node skips only this registration, and the loop continues.
            CoreNode actionInfoNode = fileManager.getBackingCoreNode(actionInfo);
            // We need to re-render if the actionCateogry attribute of this actionInfo node changes
            action.getParentActionSet().register(actionInfoNode, acAttr, false);
          } catch (CoreNotFoundException e) {
            // We still continue without the registration
          }
        }
      }

      // For each of the action categories listed truly existing in CoreTree, if the operator has proper permissions we show it.
      for (Iterator iterator = actionCategoryDefParent.getSortedChildren().iterator(); iterator.hasNext();) {
        CoreNode categoryDefNode = (CoreNode) iterator.next();
        if (showCategory(categoryDefNode, action)) {
          ActionCategory actCat = new ActionCategory(fileManager, categoryDefNode, actionInstanceDefNode, action);
          addCategory(actCat);
        }

      }
    } catch (CoreNotFoundException e) {
      if (trace.on) {
        trace.error("Could not find action instance definition for action def node " + actionDefNode.getPath(), e);
      }
    }
  }
}
