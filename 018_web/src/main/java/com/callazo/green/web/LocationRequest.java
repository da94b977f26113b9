/*
 * Converts between location URIs and the UrlBean that describes a location: either a GQL path or a
 * list of dbids, plus action set, action, category, instance and facet names and an absolute flag.
 * The constructors fill the bean from an existing UrlBean, a raw GQL expression, a URI string with
 * a /~abspath, /~relpath or /~dbid prefix and an optional query, or a servlet request's path info
 * and parameters. makeGqlPathAbsolute and makeGqlPathRelative rewrite the stored path against a
 * CoreNode. The static encodeLocationUri overloads go the other way: each builds a UrlBean and
 * passes it to UrlBuilder.getRelativeUrl, and the Facet and Location variants first walk up the
 * action-set hierarchy to fill every field.
 */
package com.callazo.green.web;

import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.web.UrlBean;
import com.callazo.green.common.web.UrlBuilder;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.web.actionset.Action;
import com.callazo.green.web.actionset.ActionCategory;
import com.callazo.green.web.actionset.ActionInstance;
import com.callazo.green.web.actionset.ActionSet;
import com.callazo.green.web.actionset.Facet;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;

/**
 * Class for packaging location-based request information.
 */
public class LocationRequest
{
    private static final CJTrace trace = new CJTrace(LocationRequest.class);

    public static final String DEFAULT_ACTION_SET_ATTRIB = "action-set";
    /**
     * Stays -1 unless the servlet-request constructor finds an "lcount" parameter that parses as
     * an int; the other constructors never set it.
     */
    private int locationCount = -1;
    public int getLocationCount()
    {
        return locationCount;
    }

    private UrlBean urlBean = new UrlBean();
    private boolean absolute;

    public boolean isAbsolute()
    {
        return absolute;
    }

    @Override
    public String toString()
    {
        return "path=" + urlBean.getGqlPath() +
                 ";actset=" + urlBean.getActionSet() +
                 ";action=" + urlBean.getAction() +
                 ";cat=" + urlBean.getActionCategory() +
                 ";inst=" + urlBean.getActionInstance() +
                 ";facet=" + urlBean.getFacet() + ": findfirst=" + urlBean.isFindFirst();
    }

    public LocationRequest(UrlBean url)
    {
      // A null argument keeps the freshly created bean, and a null GQL path becomes "", so every
      // constructor leaves a non-null path in the GQL case.
      if(url != null)  urlBean = url;
      if(urlBean.getGqlPath() == null) urlBean.setGqlPath("");

      // Taken from the bean's own flag rather than from the path's leading '/', unlike the string
      // constructors.
      absolute = urlBean.isAbsolute();
    }

    public LocationRequest(String gqlExpression, String actSetType)
    {
        urlBean.setActionSet(actSetType);
        if (gqlExpression != null)
        {
            urlBean.setGqlPath(gqlExpression);
            // For example "/a/b" is absolute and "a/b" is relative; a null expression is relative
            // with an empty path.
            absolute = gqlExpression.startsWith("/");
        }
        else
        {
            absolute = false;
            urlBean.setGqlPath("");
        }
    }

    public LocationRequest(String uri) throws InvalidLocationException
    {
        // A null uri fails with NullPointerException at the first startsWith; any other prefix is
        // rejected below.
        boolean isDbid = false;

        // Determine absolute, relative or dbid-based and strip the prefix.
        String relativeUri;
        if (uri.startsWith("/~abspath"))
        {
            absolute = true;
            // For example "/~abspath/a/b?as=x" leaves "/a/b?as=x" for the split below.
            relativeUri = uri.substring("/~abspath".length());
        }
        else if (uri.startsWith("/~relpath"))
        {
            absolute = false;
            relativeUri = uri.substring("/~relpath".length());
        }
        else if (uri.startsWith("/~dbid"))
        {
            absolute = true;
            isDbid = true;
            relativeUri = uri.substring("/~dbid".length());
        }
        else
            throw new InvalidLocationException("URI doesn't start with the correct prefix.");

        // Get the path and parameter portions of the remaining URI.
        String path = null;
        String params = null;
        // The split is at the first '?', so any later '?' becomes part of the parameter string.
        if (relativeUri.indexOf("?") > -1)
        {
            path = relativeUri.substring(0,relativeUri.indexOf("?"));
            params = relativeUri.substring(relativeUri.indexOf("?")+1);
        }
        else
            path = relativeUri;
        // The path and each parameter value are decoded only after the split, so an escaped '?',
        // '&' or '=' stays in its segment or value.
        path = URLDecoder.decode(path, StandardCharsets.UTF_8);

        // Relative and dbid paths drop the leading '/'; absolute paths keep it.
        if (!absolute || isDbid)
        {
            // For example a relative "/" becomes ".", a relative "/a/b" becomes "a/b", and a dbid
            // "/12/34" becomes "12/34".
            path = path.equals("/") ? "." :
                   path.startsWith("/") ? path.substring(1) :
                   path;
        }
        // Set up the default GQL path.
        if (isDbid)
        {
            // "12/34" yields dbids {12, 34}; an empty or non-numeric segment makes new Long throw
            // NumberFormatException, which is unchecked and not an InvalidLocationException. In
            // this branch no GQL path is set.
            String[] dbidStrs = path.split("/");
            Long[] dbids = new Long[dbidStrs.length];
            for (int i = 0; i < dbidStrs.length; i++)
                dbids[i] = new Long(dbidStrs[i]);

            urlBean.setDbids(dbids);
        }
        else
           urlBean.setGqlPath(path);



        // Extract parameters.  Parameters recognized are:
        //      as:  actionset name=>actionsetType
        //      a:  action name=>Action
        //      c:  action category=>ActionCategory
        //      i:  action instance=>actionInstance
        //      f:  facet =>Facet
        if (params != null)
        {
            clearActionSetInformation();

            // StringTokenizer skips empty tokens, so "as=x&&a=y" gives two tokens and a trailing
            // '&' is harmless.
            StringTokenizer toker = new StringTokenizer(params, "&");
            while( toker.hasMoreTokens() )
            {
                String token = toker.nextToken();
                int equalIndex = token.indexOf('=');
                // "as" with no '=' and "as=" with no value both throw; keys other than the five
                // below are silently ignored, and a repeated key keeps its last value.
                if( equalIndex == -1 )
                    throw new InvalidLocationException("Invalid path segment parameter for segment:" + token);
                if( equalIndex == token.length() - 1 )
                    throw new InvalidLocationException("Missing segment parameter in segment=" + token);

                // Only the value is URL-decoded; the key is compared raw, so a percent-encoded key
                // matches none of the names.
                String segment = URLDecoder.decode(token.substring(equalIndex+1), StandardCharsets.UTF_8);
                String param = token.substring(0, equalIndex);
                if (param.equals("as"))
                    urlBean.setActionSet(segment);
                else if (param.equals("a"))
                    urlBean.setAction(segment);
                else if (param.equals("c"))
                    urlBean.setActionCategory(segment);
                else if (param.equals("i"))
                    urlBean.setActionInstance(segment);
                else if (param.equals("f"))
                    urlBean.setFacet(segment);
            }
        }
    }
    
    private void clearActionSetInformation()
    {
        urlBean.setActionSet(null);
        urlBean.setAction(null);
        urlBean.setActionCategory(null);
        urlBean.setFacet(null);
    }

    public LocationRequest(HttpServletRequest request) throws InvalidLocationException
    {
        // Path info is null when the servlet mapping leaves no extra path; treating it as "" lets
        // the prefix branches below run unchanged.
        String pathInfo = request.getPathInfo();
        if (pathInfo == null)
            pathInfo = "";
        String uri = request.getRequestURI();

        String locationCountString = request.getParameter("lcount");
        if (locationCountString != null)
        {
            try
            {
                // A malformed value is only logged, and locationCount stays -1.
                locationCount = Integer.parseInt(locationCountString);
            } catch (NumberFormatException e)
            {
                trace.error("Bad format for location count string:" + locationCountString);
            }
        }

        try
        {
            // Path info arrives already decoded, so only the URI is decoded here. The prefix is
            // matched against the full request URI.
            uri = URLDecoder.decode(uri, "UTF-8");
        }
        catch (UnsupportedEncodingException e) { /* Won't happen - Java should always support UTF-8 */ }

        // Determine absolute or relative-based. If relative, remove the '/' prefix.
        if (uri.startsWith("/~abspath"))
        {
            absolute = true;
            // The absolute branch keeps path info as is, including its leading '/'.
            urlBean.setGqlPath(pathInfo);
        }
        else if (uri.startsWith("/~relpath"))
        {
            absolute = false;
            // Same rewrite as the string constructor: "/" becomes "." and one leading '/' is
            // dropped.
            urlBean.setGqlPath(pathInfo.equals("/") ? "." :
                              pathInfo.startsWith("/") ? pathInfo.substring(1) :
                              pathInfo);
        }
        else if (uri.startsWith("/~dbid"))
        {
            absolute = true;
            // Parsed as in the string constructor, so empty path info ("" split gives one empty
            // segment) makes new Long throw NumberFormatException.
            String path = pathInfo.startsWith("/") ? pathInfo.substring(1) : pathInfo;
            String[] dbidStrs = path.split("/");
            Long[] dbids = new Long[dbidStrs.length];
            for (int i = 0; i < dbidStrs.length; i++)
                dbids[i] = new Long(dbidStrs[i]);

            urlBean.setDbids(dbids);
        }
        else
            throw new InvalidLocationException("URI doesn't start with the correct prefix.");

        // Get action set, action, category, instance and facet
        urlBean.setActionSet(request.getParameter("as"));
        // getParameter returns null for an absent name, so each of these fields is overwritten and
        // is null when its parameter is missing.
        urlBean.setAction(request.getParameter("a"));
        urlBean.setActionCategory(request.getParameter("c"));
        urlBean.setActionInstance(request.getParameter("i"));
        urlBean.setFacet(request.getParameter("f"));
    }

    /**
     * Returns a URI for the complete location represented by the class.
     * @return the URI as a string
     */
    public String getLocationUri()
    {
        // The URI is built from the bean alone; the absolute field of this object is not passed to
        // the builder.
        return encodeLocationUri(urlBean);
    }

    public void makeGqlPathAbsolute(CoreNode node) throws CoreExpressionException
    {
        // The current path is evaluated relative to node and replaced by the full path of the
        // result; if evaluation throws, neither the path nor the flag changes.
        urlBean.setGqlPath(node.evalToNode(urlBean.getGqlPath()).getFullPath());
        absolute = true;
    }

    public void makeGqlPathRelative(CoreNode node) throws CoreExpressionException
    {
        // The inverse of makeGqlPathAbsolute: the path is resolved from node, then re-expressed
        // relative to node.
        CoreNode myNode = node.evalToNode(urlBean.getGqlPath());
        urlBean.setGqlPath(myNode.getRelativePath(node));
        absolute = false;
    }

    /**
     * Creates a URL for the given location node using its full path.
     */
    public static String encodeLocationUri(CoreNode node)
    {
        return encodeLocationUri(node, null, null, null, null, null);
    }

    public static String encodeLocationDbidUri(String gqlPath, Long[] linkPath)
    {
        // The bean carries both the GQL path and the dbids, with every action field null and the
        // absolute flag false.
        UrlBean urlBean = new UrlBean(gqlPath, null, null, null, null, null, false);
        urlBean.setDbids(linkPath);
        return encodeLocationUri(urlBean);
    }

    /**
     * Creates a relative URL for the given location node that points to the given ActionSet
     * page type using relative paths constructed from referenceNode.
     */
    public static String encodeRelativeLocationUri(CoreNode referenceNode, CoreNode targetNode, String actionset, String action, String actionCategory, String actionInstance, String facet)
    {
        // The stored path is the route from referenceNode to targetNode rather than a full path,
        // so the URI only resolves against the reference node.
        UrlBean urlBean = new UrlBean(targetNode.getRelativePath(referenceNode), actionset, action, actionCategory, actionInstance, facet, false);
        return encodeLocationUri(urlBean);
    }


    /**
     * Creates a URL for the given location that points to the corresponding ActionSet
     * page of the given type at the given Location
     */
    public static String encodeLocationUri(CoreNode node, String actionset, String action, String actionCategory, String actionInstance, String facet)
    {
        UrlBean urlBean = new UrlBean(node.getFullPath(), actionset, action, actionCategory, actionInstance, facet, false);
                return encodeLocationUri(urlBean);
    }

    public static String encodeLocationUri(String gqlPath, String actionset, String action, String actionCategory, String actionInstance, String facet)
    {
        UrlBean urlBean = new UrlBean(gqlPath, actionset, action, actionCategory, actionInstance, facet, false);
                return encodeLocationUri(urlBean);
    }

    public static String encodeLocationUri(UrlBean urlBean)
    {
        // Every static encoder ends here; a new UrlBuilder is created for each call.
        UrlBuilder builder = new UrlBuilder();
        return builder.getRelativeUrl(urlBean);
    }


    public static String encodeLocationUri(Facet facet)
    {
        // Walks the parents facet to instance to category to action to action set; the location
        // path comes from the action set, not from the facet.
        ActionInstance actionInstance = facet.getParentActionInstance();
        ActionCategory actionCategory = actionInstance.getParentActionCategory();
        Action action = actionCategory.getParentAction();
        ActionSet actionSet = action.getParentActionSet();

        return encodeLocationUri(actionSet.getLocationPath(),
                                   actionSet.getType(),
                                   action.getName(),
                                   actionCategory.getName(),
                                   actionInstance.getName(),
                                   facet.getName());
    }

    public static String encodeLocationUri(Location loc)
    {
        try
        {
            // The checked InvalidLocationException from the Location is turned into the unchecked
            // LocationEncodingException, logged first only when general tracing is on.
            return encodeLocationUri(loc.getCurrentFacet());
        }
        catch (InvalidLocationException e)
        {
            if (trace.general)
                trace.error("Error encoding URI from Actionset - Invalid Location!", e);
            throw new LocationEncodingException("Error encoding URI from Actionset - Invalid Location!");
        }
    }

    public UrlBean getUrlBean()
    {
        return urlBean;
    }

    /**
     * Extends CJRuntimeException, so encoding callers are not forced to catch it.
     */
    public static class LocationEncodingException extends CJRuntimeException
    {
        public LocationEncodingException(String msg)
        {
            super(msg);
        }

        public LocationEncodingException(String msg, Throwable cause)
        {
            super(msg, cause);
        }
    }
}
