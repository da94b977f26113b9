package com.callazo.green.web;

import com.callazo.green.common.XMLPath;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeConstants;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.NodeAttribute;
import com.callazo.green.core.ui.URLUtilities;
import com.callazo.green.core.ui.UserSession;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

// For reading ActionSet definitions and getting information from them.

public class OldActionSet
{
    /**
     * Resolves the JSP for one action. A page named at the tree location wins; otherwise the
     * action instance's default is used.
     */
    public static String getActionPage(CoreNode treeLoc, String actionPageName,
                                       UserSession uSession, CoreNode actionSet)  throws CoreNotFoundException
    {
        String basePage = null;
        String actionDirectory = null;

        // If no action page is specified, use the first action instance of the action set.
        if (actionPageName == null) {
            // With no name given, the first sorted child is used, so the action set needs at least
            // one child.
            actionPageName = actionSet.getSortedChildren().get(0).getReferenceName();
        }

        CoreNode actionInstance = actionSet.getChild(actionPageName);
        actionDirectory = getActionDirectory(actionInstance);

        // Look up a page for this action at the tree location, if any.
        try
        {
            // For example, name "view" evaluates ".view" at the location. Any failure is swallowed
            // and treated as no page, which falls through to the default.
            basePage = treeLoc.eval("." + actionPageName);
        }
        catch (Exception e)
        {
        }

        // If the location has no page, use the action instance's default.
        if (basePage == null)
            basePage = actionInstance.getAttribute(CoreNode.DEFAULT);

        // There needs to be a base page of some kind at this point! Throw an Exception  if there's none.
        if (basePage == null || basePage.length() == 0)
            throw new CoreNotFoundException("Action page cannot be null or empty string");

        // Build the JSP URL from the base page and the action directory.
        basePage = URLUtilities.buildJSPURL(basePage, actionDirectory, uSession);

        return basePage;
    }

    public static String getActionPage(CoreNode treeLoc, String actionPageName,
                                       UserSession uSession) throws CoreNotFoundException
    {
        // Resolves the action set from the location's own attribute before delegating.
        CoreNode actionSet = getActionSetNode(treeLoc, uSession);
        return getActionPage(treeLoc, actionPageName, uSession, actionSet);
    }

    public static String getActionDirectory(CoreNode actInstance)
    {
        return actInstance.getAttribute(CoreNode.LOCATION);
    }

    public static String getActionType(CoreNode actInstance)
    {
        return actInstance.getReferenceName();
    }

    /**
     * Given a tree location, this method returns its current action set.
     */
    public static CoreNode getActionSetNode(CoreNode location, UserSession uSession) throws CoreNotFoundException
    {
        // The name comes from the location's ACTION_SET attribute. It is looked up under
        // ACT_SET_PREFIX and then narrowed to the session's UI type. An expression failure is
        // reported as not found, without the original exception.
        String actionSet = location.getAttribute(CoreNode.ACTION_SET);
        try
        {
            return getActionSetForUIType(location.evalToNode(XMLPath.ACT_SET_PREFIX + actionSet), uSession);
        } catch (CoreExpressionException e)
        {
            throw new CoreNotFoundException("Action Set '" + actionSet + "' not found at " +
                                             XMLPath.ACT_SET_PREFIX);
        }
    }

    public static CoreNode getActionSetNode(CoreNode location, UserSession uSession,
                                            NodeAttribute attribute) throws CoreNotFoundException
    {
        String actionSet = location.getAttribute(attribute);
        try
        {
            return getActionSetForUIType(location.evalToNode(XMLPath.ACT_SET_PREFIX + actionSet), uSession);
        } catch (CoreExpressionException e)
        {
            throw new CoreNotFoundException("Action Set '" + actionSet + "' not found at " +
                                             XMLPath.ACT_SET_PREFIX);
        }
    }

    /**
     * Returns the child of the given base action set node for the session's UI type.
     */
    public static CoreNode getActionSetForUIType(CoreNode baseActionSet, UserSession uSession)
            throws CoreNotFoundException
    {
        try
        {
            // The child is named after the session's UI type string. A missing child is rethrown
            // with the type and node in the message.
            return baseActionSet.getChild(uSession.getUITypeString());
        } catch (CoreNotFoundException e)
        {
            throw new CoreNotFoundException("No UI Type of '" + uSession.getUITypeString() + "' for " +
                                             baseActionSet);
        }
    }

    /**
     * From a tree location, this method returns a list of its current
     * action set's action names.
     */
    public static List getActionSetNames(CoreNode location, UserSession uSession)
            throws CoreNotFoundException
    {
        List resultList = new ArrayList();
        CoreNode setNode = getActionSetNode(location, uSession);
        // Names come back in the action set's sorted child order.
        for (Iterator it = setNode.getSortedChildren().iterator();
             it.hasNext();)
        {
            CoreNode next = (CoreNode) it.next();
            String refName = next.getReferenceName();
            resultList.add(refName);
        }
        return resultList;
    }
    
    /**
     * From a tree location, this method returns a sorted list of
     * its current action set's action instances.
     */
    public static List getActionSet(CoreNode treeLoc, UserSession uSession) throws CoreNotFoundException
    {
        // Children are filtered by node type before sorting.
        List resultList = CoreNode.sort(getActionSetNode(treeLoc, uSession).getChildrenByType(
                (short) 14));
        return resultList;
    }

    public static CoreNode getActionDefinition(CoreNode actNode, UserSession uSession) throws CoreNotFoundException
    {
        return actNode.getCoreNodeAttribute(CoreNodeConstants.DEFINITION);
    }
}
