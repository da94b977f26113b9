package com.callazo.green.web.actionset.processors;

import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.pagebuilders.ActionSetFileManager;
import com.callazo.green.web.actionset.Action;

import java.util.HashSet;
import java.util.Set;

/**
 * This class will process the event actionset accordingly
 */
public class EventProcessor extends StaticProcessor
{
    /**
     * Set by createActionCategories and read by showFacet, so showFacet relies on
     * createActionCategories having run on the same instance. It stays false for the node types
     * excluded below.
     */
    boolean isAlarmSource = false;

  private static final CJTrace trace = new CJTrace(EventProcessor.class);

  /**
   * This method will create the actioncategory list for the actionset.
   * @param actionDefNode the CoreNode that defines this action
   * @param action the Action calling this
   */
  public void createActionCategories(ActionSetFileManager fileManager, CoreNode actionDefNode, Action action)
  {
    try {
      CoreNode loc = fileManager.getLocationCoreNode();
      // Without this location privilege, no categories are created and nothing is logged.
      if (actionDefNode.getSession().getOperator().hasLocationPriv(loc, 11)) {
        CoreNode equipNode = loc.findMyEquipment();
        try {

          //If this is an alarm summary node it may have the loc
          //of the equipment so use that if we are in it, else we are
          //in the real location.
          if (equipNode.isInCategory(524288)) {
            String refName = loc.getReferenceName();
            // A missing child of that name throws, and the location is then logged as not an event
            // source.
            loc = equipNode.getChild(refName);
          }

          CoreNode isAlarmSourceNode = null;

          // For the listed node types there is no alarm source lookup and no listener, and the
          // categories are created directly.
          if (loc.getNodeType() != 256
                  && loc.getNodeType() != 269
                  && loc.getNodeType() != 272
                  && loc.getNodeType() != 270
                  && loc.getNodeType() != 277) {

          // A location without this child throws, so no event categories are created for it.
          isAlarmSourceNode = loc.getChild("~event_is_alarm_source");

            //Only need to register a listener if the is_alarm_source may change
            isAlarmSource = isAlarmSourceNode.getBooleanAttribute(CoreNode.VALUE);

            //not even an actual event source
            if (!(loc.hasChild("event_enable")) && !isAlarmSource && !equipNode.isInCategory(524288))
            {
              return;
            }

            Set attr = new HashSet(1);
            attr.add(CoreNode.VALUE);
            // Registered so that the action set re-renders when the alarm source value changes.
            action.getParentActionSet().register(isAlarmSourceNode, attr, false);
          }
          super.createActionCategories(fileManager, actionDefNode, action);
        } catch (CoreNotFoundException e) {
          trace.info("The point " + loc.getReferenceName() + " is not an event source.",e);
        }
      }
    }
    catch (CoreNotFoundException e)
    {
      trace.error("Failed to find the location for this ActionSet so not creating event actioncategories",e);
    }
  }

  /**
   * Decides whether the given facet is shown. For locations of some node types
   * the base checks decide; otherwise, in the lvl5 UI a location that is not an
   * alarm source only shows the enable/disable facet.
   * @param facetDefNode the facet node to display
   * @param action the Action calling this
   */

  protected boolean showFacet(CoreNode facetDefNode, Action action) {
    try {
      CoreNode loc = action.getParentActionSet().getLocationNode(facetDefNode.getSession());

      // These are the same node types that createActionCategories excludes, so the lvl5 rule below
      // never applies to them.
      if (loc.getNodeType() == 256
              || loc.getNodeType() == 269
              || loc.getNodeType() == 272
              || loc.getNodeType() == 270
              || loc.getNodeType() == 277) {
            return super.showFacet(facetDefNode, action);
        }
    } catch (CoreNotFoundException e) {
      // If the location cannot be found, the facet is hidden.
      return false;
    }
    //in the lvl5 UI a location that is not an alarm source only shows the enable/disable page
    if (
            action.getParentActionSet().getUiType().equalsIgnoreCase("lvl5")
            && !isAlarmSource
            && !facetDefNode.getReferenceName().equalsIgnoreCase("enable_disable")) {
      return false;
    }

    return super.showFacet(facetDefNode, action);

  }
}
