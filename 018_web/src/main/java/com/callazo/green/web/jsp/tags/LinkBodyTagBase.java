package com.callazo.green.web.jsp.tags;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJIO;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.web.InvalidLocationException;
import com.callazo.green.web.LocationRequest;
import com.callazo.green.web.PlatformUserSession;

/**
 * The base of the link tags: the address of a location (evaluated from the session's current
 * location) that moves the session there (the navigation mapper, /~abspath/PATH?as&a&c&i&f&wbs).
 */
public abstract class LinkBodyTagBase extends BodyTagBase {

    /** whether the page is shown for a peer server (a path that doesn't evaluate here is shown as is) */
    protected boolean isRemote;

    /**
     * @return the full path of the node the path leads to from the session's current location (the
     *         current location itself for an empty path)
     * @throws InvalidLocationException if the path leads nowhere
     */
    protected String processNodeString(String path) throws InvalidLocationException {
        CoreNode current = getUserSession().getCurrentLocation();
        if (path == null || path.length() == 0)
            return current.getFullPath();
        try {
            return current.evalToNode(path).getFullPath();
        } catch (CoreExpressionException e) {
            throw new InvalidLocationException("No location at \"" + path + "\"", e);
        }
    }

    /**
     * @return the address that moves the session to the location at the path with the action set's
     *         action, category, instance and facet given (null ones are left to the location)
     * @throws CJException if the path leads nowhere (its message tells which)
     */
    protected String createLink(String pathString, String actionString, String cat, String actioncatString,
                                String instanceString, String facetString) throws CJException {
        String path;
        try {
            path = processNodeString(pathString);
        } catch (InvalidLocationException e) {
            throw new CJException(e.getMessage(), e);
        }
        String uri = LocationRequest.encodeLocationUri(path, null, actionString, actioncatString, instanceString, facetString);
        PlatformUserSession us = getUserSession();
        return uri + (uri.indexOf('?') < 0 ? "?" : "&") + "wbs=" + CJIO.urlQuery(String.valueOf(us.getId()));
    }

    /**
     * @return a link that leads nowhere (with the message shown as the page's error when given)
     */
    protected String createErrorLink(String errorMessage) {
        return "<A href=\"JavaScript: \">" + (errorMessage == null ? "" : CJIO.html(errorMessage));
    }
}
