/*
 * Builds action categories from a fixed definition. Each child of the action definition with node
 * type 44 is a category, taken in sorted order. Its name, display name, definition node and
 * visibility come from an override with the same reference name in the file manager's categories
 * node for this action, if one exists, and otherwise from the static node itself. Instances always
 * come from the static node's type-49 children, filtered by showInstance, and each carries its
 * type-45 facets filtered by showFacet.
 */
package com.callazo.green.web.actionset.processors;

import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeConstants;
import com.callazo.green.core.data.CoreNodeUtility;
import com.callazo.green.core.pagebuilders.ActionSetFileManager;
import com.callazo.green.web.actionset.Action;
import com.callazo.green.web.actionset.ActionCategory;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Simple action set processor that uses a static action set definition. This facilitates turning
 * a normally dynamic action set into a static one in order to provide more control over the contents.
 *
 */
public class StaticProcessor extends ActionTypeProcessor {
	boolean isDisabled = true;
    @Override
    public void createActionCategories(ActionSetFileManager fileManager, CoreNode actionDefNode, Action action) {
        // A null result means no override list exists, so every category uses its static
        // definition.
        CoreNode actionCategoryListNode = fileManager.getCategoriesNode(action.getName());
        List staticActionCategoryList = CoreNode.sort(actionDefNode.getChildrenByType((short) 44));

        for (Object aStaticActionCategoryList : staticActionCategoryList) {
            CoreNode catNode = null;
            CoreNode staticActionCategoryNode = (CoreNode) aStaticActionCategoryList;
            // These starting values are replaced in every branch below.
            boolean showCategory = true;
            String categoryName = staticActionCategoryNode.getReferenceName();
            String categoryDisplayName = staticActionCategoryNode.getDisplayName();

            if (actionCategoryListNode == null)
            {
            	// use default category
                showCategory = showCategory(staticActionCategoryNode, action);
                categoryName = staticActionCategoryNode.getReferenceName();
                categoryDisplayName = staticActionCategoryNode.getDisplayName();
                catNode = staticActionCategoryNode;
            } else {
                try
                {
                	// allow overrides
                    CoreNode actionCategoryDefNode = actionCategoryListNode.getChild(staticActionCategoryNode.getReferenceName());
                    showCategory = showCategory(actionCategoryDefNode, action);
                    categoryName = actionCategoryDefNode.getReferenceName();
                    categoryDisplayName = actionCategoryDefNode.getDisplayName();
                    catNode = actionCategoryDefNode;
                }
                catch (Exception e)
                {
                	// if no override, revert to default category
                    showCategory = showCategory(staticActionCategoryNode, action);
                    categoryName = staticActionCategoryNode.getReferenceName();
                    categoryDisplayName = staticActionCategoryNode.getDisplayName();
                    catNode = staticActionCategoryNode;
                }
            }

            // A hidden category is dropped together with all of its instances.
            if (showCategory)
            {
                ActionCategory  actCat = new ActionCategory(categoryName,
                                                            categoryDisplayName,
                                                            action,
                                                            catNode);

                // Instances are read from the static node even when an override supplied the name
                // and visibility.
                List actionInstanceDefNodeList = CoreNode.sort(staticActionCategoryNode.getChildrenByType((short) 49));
                Iterator iter = actionInstanceDefNodeList.iterator();

                while (iter.hasNext())
                {
                    CoreNode actionInstanceDefNode = (CoreNode)iter.next();
                    // showInstance receives the category just built, so an instance's visibility
                    // can depend on the resolved category.
                    if (showInstance(actionInstanceDefNode, actCat)) {
                        // Facets
                        List facetList = new ArrayList();
                        List facetDefList = CoreNodeUtility.sort(actionInstanceDefNode.getChildrenByType((short) 45));
                        Iterator facetIter = facetDefList.iterator();
                        while (facetIter.hasNext())
                        {
                            CoreNode facetNode = (CoreNode)facetIter.next();
                            if( showFacet(facetNode, action))
                                facetList.add(facetNode);
                        }

                        // A LOCATION attribute on the instance replaces the path; when it is null,
                        // the action set's location path is used.
                        String alternateLoc = actionInstanceDefNode.getAttribute(CoreNodeConstants.LOCATION);
                        actCat.addInstanceToList(actionInstanceDefNode.getReferenceName(),
                                actionInstanceDefNode.getDisplayName(),
                                alternateLoc == null ? action.getParentActionSet().getLocationPath() : alternateLoc,
                                fileManager,
                                facetList);
                    }

                }

                // The category is added after all of its instances, and it is added even when
                // every instance was filtered out.
                addCategory(actCat);
            }
        }
    }
}
