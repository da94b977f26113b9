/*
 * Builds a single "default" category with one "default" instance for a location, adding one facet
 * per child node of type 503, sorted, except the one named "bacnet". Each facet shows the shared
 * protocol mapping JSP under that child's reference and display names. The category is kept only
 * if at least one facet was made, and only when showCategory passes for the definition's default
 * child.
 */
package com.callazo.green.web.actionset.processors;

import com.callazo.green.addonsupport.web.Page;
import com.callazo.green.addonsupport.web.SimplePage;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.PropertyResource;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.pagebuilders.ActionSetFileManager;
import com.callazo.green.web.actionset.Action;
import com.callazo.green.web.actionset.ActionCategory;
import com.callazo.green.web.actionset.ActionInstance;
import com.callazo.green.web.actionset.Facet;

import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class ProtocolProcessor extends ActionTypeProcessor
{
  private static final CJTrace trace = new CJTrace(ProtocolProcessor.class);

  public void createActionCategories(ActionSetFileManager fileManager, CoreNode actionDefNode, Action action)
  {
    try {
      // Hover texts come from the HoverText bundle keyed by each protocol's reference name.
      PropertyResource pr = new PropertyResource(actionDefNode.getSession().getOperator().getUserLocale(),"HoverText"); // NON-NLS
      CoreNode actionCategoryDefNode = actionDefNode.getChild("default");
      Locale locale = actionDefNode.getSession().getOperator().getUserLocale();
      CoreNode location = null;
      location = fileManager.getLocationCoreNode();


      // get a propertyResource
      PropertyResource resource = new PropertyResource(locale, "database");
      // Checks operator privilege and location requirements on the definition's default child
      // before building anything.
      if (showCategory(actionCategoryDefNode, action)) {
        ActionCategory actionCat = new ActionCategory("default", resource.lookup("Default"), action);
        ActionInstance instance = new ActionInstance("default", resource.lookup("Default"), null, fileManager, actionCat);


        List protocols = CoreNode.sort(location.getChildrenByType((short) 503));
        boolean hasFacets = false;
        for (Iterator it = protocols.iterator(); it.hasNext();)
        {
          CoreNode nextNode = (CoreNode) it.next();
          String refName = nextNode.getReferenceName();

          if (!refName.equals("bacnet")) {
            String hoverText = pr.lookup(refName);
            // View privilege 1000 applies to every protocol page; a missing hover text becomes "".
            Page page = new SimplePage(refName, nextNode.getDisplayName(), hoverText != null?hoverText:"", 1000, "/_common/lvl5/properties/protocol_mapping.jsp", false);
            instance.addFacet(new Facet(page, instance, actionDefNode.getSession().getUserSession()));
            hasFacets = true;
          }
        }

        // An instance with no facets (for example, a location whose only protocol is bacnet) adds
        // no category.
        if (hasFacets){
          actionCat.addInstance(instance);
          addCategory(actionCat);
        }
      }
    }
    catch (CoreNotFoundException e) {
      // A missing default child or location is only logged, leaving the category list empty.
      trace.error("Could not find action instance definition for action def node " + actionDefNode.getFullPath(), e);
    }
  }
}
