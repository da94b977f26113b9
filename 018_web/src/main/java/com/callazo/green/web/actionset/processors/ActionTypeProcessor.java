package com.callazo.green.web.actionset.processors;

import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.pagebuilders.ActionSetFileManager;
import com.callazo.green.core.utility.RequireHelper;
import com.callazo.green.web.actionset.Action;
import com.callazo.green.web.actionset.ActionCategory;
import com.callazo.green.web.util.CategoryHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Abstract Class to act a base class for Action Type Processing.
 * It will expose the main API to process the action sets action types and other
 * things that react differently dependent on the type of action set used.
 */
public abstract class ActionTypeProcessor {

  /*
     Supported Types
   */
  public static final String TYPE_LIST = "actioncategorylist";
  public static final String TYPE_OLDACTION = "oldaction";
  public static final String TYPE_SCHEDULES = "schedules";
  public static final String TYPE_TRENDS = "trends";
  public static final String TYPE_STATIC = "static";
  public static final String TYPE_SECURITY = "security";
  public static final String TYPE_REPORTS = "reports";
  public static final String TYPE_EVENTS = "events";
  public static final String TYPE_PROTOCOL_MAP = "protocolmapping";
  public static final String TYPE_PROTOCOL_MAP_REPORT = "protocolmappingreport";
  public static final String TYPE_WELCOME = "welcome";

  /*
    This block is to maintain a mapping between the supported types
    and their processor classes
   */
  @SuppressWarnings({"unchecked"})
  private static HashMap actionProcessorClasses = new HashMap();

  static {
    // Maps each type string to its processor class. Two types share ReportProcessor. A type
    // without an entry here, such as TYPE_WELCOME, makes getProcessor throw.
    actionProcessorClasses.put(TYPE_LIST, ListProcessor.class);
    actionProcessorClasses.put(TYPE_OLDACTION, OldActionProcessor.class);
    actionProcessorClasses.put(TYPE_SCHEDULES, ScheduleProcessor.class);
    actionProcessorClasses.put(TYPE_TRENDS, TrendProcessor.class);
    actionProcessorClasses.put(TYPE_STATIC, StaticProcessor.class);
    actionProcessorClasses.put(TYPE_SECURITY, SecurityProcessor.class);
    actionProcessorClasses.put(TYPE_REPORTS, ReportProcessor.class);
    actionProcessorClasses.put(TYPE_EVENTS, EventProcessor.class);

    actionProcessorClasses.put(TYPE_PROTOCOL_MAP, ProtocolProcessor.class);
    actionProcessorClasses.put(TYPE_PROTOCOL_MAP_REPORT, ReportProcessor.class);

  }

  /**
   * This method will return the ActionTypeProcessor instance for the specified
   * actioncategory type value from the application node.
   * @param type the type of ActionCategory
   * @return the ActionTypeProcessor instance
   */
  public static ActionTypeProcessor getProcessor(String type)
  {
    try {
      // Creates a new processor on every call, so per-instance state is never shared. A null or
      // unknown type gives a null class, and that failure, like any instantiation failure, is
      // reported as an unknown action type.
      return (ActionTypeProcessor) ((Class) actionProcessorClasses.get(type)).newInstance();
    }
    catch (Exception e) {
      throw new CJRuntimeException("Unknown action type : \"" + type + "\"");
    }
  }
  private static final CJTrace trace = new CJTrace(ActionTypeProcessor.class);
  /**
   * Flag for whether the action category list is empty or not (all ActionCategories
   * are disabled)
   */
  private boolean disabled = true;

  /**
   * Collection of all ActionCategories this processor created
   */
  protected List actionCategoryList = new ArrayList(0);


  /**
   * This method will create all the appropriate ActionCategories
   * @param actionDefNode the CoreNode that defines this action set
   * @param action the Action calling this
   */
  public abstract void createActionCategories(ActionSetFileManager fileManager, CoreNode actionDefNode, Action action);

  /**
   * Are all the action categories disabled
   * @return true if all categories are disabled false otherwise
   */
  public boolean allCategoriesAreDisabled()
  {
    return disabled;
  }

  /**
   * Add the specified ActionCategory to this ActionTypeInstance
   * UNLESS that ActionCategory is empty (which it should only be
   * if it is disabled)
   * @param actCat the ActionCategory to add
   * @return true if it was added, false otherwise
   */
  boolean addCategory(ActionCategory actCat)
  {
    // Empty categories are never kept. The first enabled category clears the disabled flag, and
    // the flag stays true if nothing is added.
    if (!actCat.isEmpty())
    {
      if (!actCat.isDisabled())
      {
        disabled = false;
      }
      actionCategoryList.add(actCat);
      return true;
    }

    return false;
  }

  /**
   * Add the collection of ActionCategories to this ActionTypeProcessor
   * NOTE: This will deal appropriately with emtpy categories but will
   * NOT deal with ordering issues.
   * @param mapOfCategories The collection of ActionCategories
   */
  void addCategories(Map mapOfCategories)
  {
    // Categories are added in the map's iteration order, and no sorting happens here.
    Iterator actionCatIter = mapOfCategories.values().iterator();
    while (actionCatIter.hasNext())
    {
      ActionCategory actCat = (ActionCategory) actionCatIter.next();
      addCategory(actCat);
    }
  }

  protected boolean showCategory(CoreNode categoryDefNode, Action action)
  {
    try
    {
      // A category needs both the operator's privilege and the location requirements. If the
      // location cannot be found, the category is hidden.
      CoreNode location = action.getParentActionSet().getLocationNode(categoryDefNode.getSession());
      return CategoryHelper.isOperatorPriviledgedForCategory(categoryDefNode, location)
          && doChecks(categoryDefNode, location);
    } catch (CoreNotFoundException e)
    {
      if (trace.on)
      {
        trace.error("Failed to find the location for this ActionSet so cannot determine if facet should be hidden", e);
      }
      return false;
    }
  }

  protected boolean showInstance(CoreNode actionInstanceDefNode, ActionCategory actCat)
  {
    // Unlike showCategory, instances are checked only against the location requirements, with no
    // privilege check.
    try {
      CoreNode location = actCat.getParentAction().getParentActionSet().getLocationNode(actionInstanceDefNode.getSession());
      if (doChecks(actionInstanceDefNode, location)) {
        return true;
      }
      else {
        return false;
      }
    } catch (CoreNotFoundException cnf) {
      if (trace.on) {
        trace.error("Failed to find the location for this ActionSet so cannot determine if facet should be hidden", cnf);
      }
      return false;
    }
  }

  protected boolean showFacet(CoreNode facetDefNode, Action action) {

    CoreDataSession session = facetDefNode.getSession();
    CoreNode loc=null;
    try {
      // Unlike showCategory and showInstance, a missing location does not hide the facet. The
      // checks still run with loc left null, and the error is logged even when tracing is off.
      loc = action.getParentActionSet().getLocationNode(session);
    } catch (CoreNotFoundException e) {
      trace.error("Failed to find the location for this ActionSet so cannot determine if facet should be hidden",e);
    }

    if (!doChecks(facetDefNode, loc)) {
      return false;
    }


    return true;
  }

  /**
   * Static so that callers can check requirements without a processor instance.
   */
  public static boolean doChecks(CoreNode defNode, CoreNode location) {
    return RequireHelper.checkLocationRequires(defNode, location);
  }

  public List getActionCategoryList() {
    // Returns the live list, so changes made by callers show up in this processor.
    return actionCategoryList;
  }

}
