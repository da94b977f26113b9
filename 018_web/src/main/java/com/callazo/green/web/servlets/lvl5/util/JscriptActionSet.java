/*
 * Builds one JavaScript statement, `new DisplayActionSet( ... );`, that describes the actions
 * available at the browser session's current location as nested `DisplayAction`,
 * `DisplayActionCategory`, `DisplayActionInstance` and `DisplayFacet` constructor calls. The
 * constructor writes the outer call and each action through the argument helpers inherited from
 * JscriptSimple. The private generators return the deeper levels as plain strings built with
 * StringBuffer, escaping names with CJIO.js. At every level the default child comes from the
 * session's current location when the item is the current one, and otherwise from the session's
 * default facet. Each level also gets a location URI built from actSet.getType() and the names of
 * its ancestors.
 */
package com.callazo.green.web.servlets.lvl5.util;

import com.callazo.green.common.CJIO;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.web.InvalidLocationException;
import com.callazo.green.web.LocationRequest;
import com.callazo.green.web.actionset.Action;
import com.callazo.green.web.actionset.ActionCategory;
import com.callazo.green.web.actionset.ActionInstance;
import com.callazo.green.web.actionset.ActionSet;
import com.callazo.green.web.actionset.Facet;
import com.callazo.green.web.servlets.lvl5.WebBrowserSession;

import java.util.Iterator;
import java.util.List;

/**
 * Generate action set information in JavaScript for to be delivered to browser.
 */
public class JscriptActionSet extends JscriptSimple
{
    /**
     * Read by every generator for the URI type, so it is assigned before the first generator runs.
     */
    private ActionSet actSet = null;

    /**
     * The three-argument constructor overwrites this, and the shorter constructor passes an empty
     * string.
     */
    private String topString = "top";

    /**
     * Constructs the JavaScript String.
     *
     * @param actSet the set of actions
     * @param wbs    the browser session
     * @param topString the reference to the top window
     * @param session core data session to use when getting locations
     * @throws InvalidLocationException if the location is invalid
     */
    public JscriptActionSet(ActionSet actSet, WebBrowserSession wbs, String topString, CoreDataSession session) throws InvalidLocationException
    {
        this.topString = topString;
        this.actSet = actSet;

        // Output shape: `new DisplayActionSet( "versionId", <one argument per action or null> );`,
        // closed by endMethod(true) at the end of the constructor.
        startMethod("new DisplayActionSet");
        addQuotedArg(actSet.getVersionId());

        Action action = null;
        // Resolved once and handed to every nested query, so all levels are filtered against the
        // same node; an InvalidLocationException here leaves the constructor.
        CoreNode currentLocation = wbs.getLocationObject().getInstanceLocationNode(session);
        List children = actSet.getActions(currentLocation);
        // With no actions the version id is followed by a single unquoted null argument.
        if (children.size() == 0)
            addArg("null");
        else
        {
            // From the second action on, addNewline appends ",\n" and resets the first-argument
            // flag, so the following addArg adds no second comma; the first action stays on the
            // version id's line.
            boolean foundInstance = false; // just astetics, put commas and \n's next time

            // Numbered 0, 1, 2… in the order getActions returns them.
            int sortValue = 0;
            for (Iterator iter = children.iterator(); iter.hasNext();)
            {
                if (foundInstance)
                    addNewline("   ");

                action = (Action)iter.next();

                // A separate builder keeps this action's argument-comma state apart from the outer
                // list; endMethod(false) closes it without a semicolon.
                JscriptSimple inner = new JscriptSimple("");
                inner.startMethod("new DisplayAction");
                inner.addQuotedArg(action.getName());
                inner.addArg(sortValue++);
                inner.addQuotedArg(action.getName());
                inner.addQuotedArg(action.getDisplayName());

                ActionCategory defCategory = null;
                try
                {
                    // Identity comparison: only the very action object held as current takes the
                    // session's current category.
                    if (action == wbs.getLocationObject().getCurrentAction())
                        defCategory = wbs.getLocationObject().getCurrentActionCategory();
                    else
                    {
                        Facet defaultFacet = wbs.getDefaultFacet(action, currentLocation);
                        if (defaultFacet != null)
                            defCategory = defaultFacet.getParentActionInstance().getParentActionCategory();
                    }
                }
                catch (InvalidLocationException e)
                {
                    // shouldn't ever happen
                }
                // If the lookup threw or found no facet, the category argument is unquoted null.
                if (defCategory == null)
                    inner.addArg("null");
                else
                    inner.addQuotedArg(defCategory.getName());

                // URI naming only the action; category, instance and facet parts are null.
                inner.addQuotedArg(LocationRequest.encodeLocationUri("", actSet.getType(), action.getName(), null, null, null));
                inner.addArg(action.isDisabled());
                // Inserted raw, so the category calls become further DisplayAction arguments, or
                // null when there are none.
                inner.addArg(getActionCategories(action, wbs, currentLocation));
                inner.endMethod(false);
                addArg(inner.getText());

                foundInstance = true; // for the next time around...
            }
        }
        endMethod(true);
    }

    public JscriptActionSet(ActionSet actSet, WebBrowserSession wbs, CoreDataSession session) throws InvalidLocationException
    {
        this(actSet, wbs, "", session);
    }

    @Override
    public boolean hasInsertOrder()
    {
        return false;
    }

    /**
     * Joins one DisplayActionCategory call per category with ",\r\n   " and returns "null" when
     * the loop added nothing.
     */
    private String getActionCategories(Action action, WebBrowserSession wbs, CoreNode currentLocation)
    {
        StringBuffer buff = new StringBuffer();
        boolean hasFirst = false;
        for (Iterator iter = action.getActionCategories(currentLocation).iterator(); iter.hasNext();)
        {
            ActionCategory actionCategory = (ActionCategory)iter.next();
            if (hasFirst)
                buff.append(",\r\n   ");
            buff.append(generateActionCategory(actionCategory, wbs, currentLocation));
            hasFirst = true;
        }
        if (!hasFirst)
            return "null";
        else
            return buff.toString();
    }

    /**
     * Argument order: escaped name, display name, default instance name or null, URI, disabled,
     * instances promotable, single instances shown, then the instance calls.
     */
    private String generateActionCategory(ActionCategory category, WebBrowserSession wbs, CoreNode currentLocation)
    {
        StringBuffer buff = new StringBuffer("new DisplayActionCategory(");
        buff.append("'");
        buff.append(CJIO.js(category.getName()));
        buff.append("', '");
        buff.append(CJIO.js(category.getDisplayName()));
        buff.append("', ");
        ActionInstance defInstance = null;
        try
        {
            // For the current category, the current instance is the default; otherwise it is the
            // instance that owns the session's default facet for this category.
            if (category == wbs.getLocationObject().getCurrentActionCategory())
                defInstance = wbs.getLocationObject().getCurrentActionInstance();
            else
            {
                Facet defaultFacet = wbs.getDefaultFacet(category, currentLocation);
                if (defaultFacet != null)
                    defInstance = defaultFacet.getParentActionInstance();
            }
        }
        catch (InvalidLocationException e)
        {
            // should never happen
        }
        buff.append(defInstance != null ? "'" + CJIO.js(defInstance.getName()) + "'" : "null");
        buff.append(", '");
        // URI naming the parent action and this category.
        buff.append(LocationRequest.encodeLocationUri("", actSet.getType(), category.getParentAction().getName(), category.getName(), null, null));
        buff.append("', ");
        buff.append(category.isDisabled());
        buff.append(", ");
        buff.append(category.areInstancesPromotable());
		buff.append(", ");
		buff.append(category.areSingleInstancesShown());
		buff.append(", ");
        buff.append(getActionInstances(category, wbs, currentLocation));
        buff.append(")");

        return buff.toString();
    }

    /**
     * Comma-joins the instance calls; unlike getActionCategories it returns an empty string, not
     * "null", when there are none.
     */
    private String getActionInstances(ActionCategory category, WebBrowserSession wbs, CoreNode currentLocation)
    {
        StringBuffer buff = new StringBuffer();
        boolean hasFirst = false;
        for (Iterator iter = category.getActionInstances(currentLocation).iterator(); iter.hasNext();)
        {
            if (hasFirst)
                buff.append(",\r\n         ");
            ActionInstance instance = (ActionInstance)iter.next();
            buff.append(generateActionInstance(instance, wbs, currentLocation));
            hasFirst = true;
        }
        return buff.toString();
    }

    private String generateActionInstance(ActionInstance instance, WebBrowserSession wbs, CoreNode currentLocation)
    {
        // Argument order: escaped name, display name, default facet name or null, URI, disabled,
        // then one DisplayFacet call per facet.
        StringBuffer buff = new StringBuffer("new DisplayActionInstance(");
        buff.append("'");
        buff.append(CJIO.js(instance.getName()));
        buff.append("', '");
        buff.append(CJIO.js(instance.getDisplayName()));
        buff.append("', ");
        Facet defFacet = null;
        try
        {
            // The current instance uses the session's current facet; any other uses the default
            // facet for the instance itself.
            if (instance == wbs.getLocationObject().getCurrentActionInstance())
                defFacet = wbs.getLocationObject().getCurrentFacet();
            else
                defFacet = wbs.getDefaultFacet(instance, currentLocation);
        }
        catch (InvalidLocationException e)
        {

            // should never happen
        }
        buff.append(defFacet != null ? "'" + CJIO.js(defFacet.getName()) + "'" : "null");
        buff.append(", '");
        // URI naming action, category and this instance, walked up through the parent links.
        buff.append(LocationRequest.encodeLocationUri("", actSet.getType(),
                                                      instance.getParentActionCategory().getParentAction().getName(),
                                                      instance.getParentActionCategory().getName(),
                                                      instance.getName(),
                                                      null));
        buff.append("', ");
        buff.append(instance.isDisabled());
        buff.append(", ");
        boolean hasFirst = false;
        // Facets follow the disabled flag as further constructor arguments, joined with ",\r\n
        // ".
        for (Iterator iter = instance.getFacets(currentLocation).iterator(); iter.hasNext();)
        {
            Facet facet = (Facet)iter.next();
            if (hasFirst)
                buff.append(",\r\n      ");
            buff.append(generateFacet(facet));
            hasFirst = true;
        }
        buff.append(")");

        return buff.toString();
    }

    /**
     * Unlike the other levels, display name comes last: name, URI encoded from the facet itself,
     * disabled, display name.
     */
    private String generateFacet(Facet facet)
    {
        StringBuffer buff = new StringBuffer("new DisplayFacet(");
        buff.append("'");
        buff.append(CJIO.js(facet.getName()));
        buff.append("', '");
        buff.append(LocationRequest.encodeLocationUri(facet));
        buff.append("', ");
        buff.append(facet.isDisabled());
        buff.append(", '");
        buff.append(CJIO.js(facet.getDisplayName()));
        buff.append("')");

        return buff.toString();
    }
}
