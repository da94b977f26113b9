/*
 * Turns a link element into a body text and an href, resolving system-scope links against the core
 * node tree. setAttributes and addElement fill the fields, execute then overwrites body, href and
 * navigable, and the getters report those results, so execute must run before they are read.
 * Non-system links keep the href from the attribute and only take their body from a child. System
 * links follow any shortcut, check view privilege, require a category on the target and build an
 * action-set URI. When evaluation throws, checkForRemotePath walks the path step by step to build
 * a remote URL, or the link is disabled.
 */
package com.callazo.green.web.portable.controls;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.Operator;
import com.callazo.green.web.InvalidLocationException;
import com.callazo.green.web.LocationRequest;
import com.callazo.green.web.PlatformUserSession;
import com.callazo.green.web.coreaccess.PrimitiveAssociator;
import com.callazo.green.web.portable.handlers.ElementToMarkupFormatter;
import com.callazo.green.web.portable.navigation.LinkBuilderUtil;
import com.callazo.green.web.servlets.wap.SmallTextUserSession;

import org.xml.sax.Attributes;

public class Link implements Element, ILink
{
    private static final CJTrace trace = new CJTrace(Link.class);


    private String body;
    /**
     * Starts true in the constructor, and execute only ever sets it to false; nothing in this
     * class sets it back to true.
     */
    private boolean navigable;
    /**
     * True only when the scope attribute is exactly "system"; only then does execute evaluate the
     * path.
     */
    private boolean system;
    private String href;
    private String path;
    private String action;
    private String actionCategory;
    private String actionInstance;
    private String facet;
    private String scope;
    private String type;

    /**
     * Holds a single child; addElement replaces any earlier one.
     */
    private Element child;


    public Link() {
        navigable = true;
    }

    public String getName()
    {
        return "Link";
    }

    public String getBody() {
        return body;
    }

    public String getHref()
    {
        return href;
    }

    public boolean isNavigable()
    {
        return navigable;
    }

    public boolean isSystem()
    {
        return system;
    }

    public void setAttributes(Attributes attrs)
    {
        // Absent attributes come back as null; for non-system links this href is what the getter
        // returns.
        href = attrs.getValue("href");
        path = attrs.getValue("path");
        action = attrs.getValue("action");
        actionCategory = attrs.getValue("category");
        actionInstance = attrs.getValue("instance");
        facet = attrs.getValue("facet");
        scope = attrs.getValue("scope");
        type = attrs.getValue("type");
        system = "system".equals(scope);
    }

    public void execute(ElementToMarkupFormatter markupFormatter, SmallTextUserSession user)
    {
        // If there is a child the body gets rendered result of child
        if (child != null)
        {
            // A translation-unit reference contributes the referenced segment's stored text
            // instead of formatter output.
            if (child instanceof TranslationUnitReference)
            {
                Segment referencedSegment = ((TranslationUnitReference) child).getReferencedSegment(markupFormatter);
                referencedSegment.execute(markupFormatter, user);
                body = referencedSegment.getValue();
            }
            else
            {
                child.execute(markupFormatter, user);
                String value = markupFormatter.processElement(child);
                // A null result becomes empty so the later "body empty" checks still fill in a
                // default.
                if (value == null)
                    value = "";
                body = value;
            }
        }

        if (system)
        {
            try
            {
                PrimitiveAssociator assoc = user.getAssociator();
                // With no child, the label comes from the node at the path (or "?" without view
                // privilege); this runs before the associator check, so an inactive link still
                // gets a label.
                if(child == null)
                {
                    CoreNode current = user.getCurrentLocation();
                    CoreNode node = current.evalToNode(path);
                    if(node.hasViewPriv())
                        body = node.getDisplayName();
                    else
                        body = "?";
                }

                // if the associator is null, then the link is inactive and we bail
                if(assoc == null)
                {
                    navigable = false;
                    return;
                }

                // deprocess node string to hunt for shortcut nodes
                String newPath = processNodeString(path, user);
                // The path from processNodeString was resolved against the current location, but
                // here it is evaluated from the associator's node.
                CoreNode node = assoc.getNode().evalToNode(newPath);
                // Only targets in this category become navigable; any other node disables the
                // link.
                if(node.isInCategory(33554432))
                {
                    String url = LocationRequest.encodeLocationUri(node, "action-set", action, actionCategory, actionInstance, facet);
                    try
                    {
                        href = LinkBuilderUtil.getHSLinkUrl(node, markupFormatter.getClientProfile().getServerIp(), user.getOperator(), url);
                    }
                    catch(CJException e)
                    {
                        // When building the link URL fails, the plain action-set URI is used with
                        // the current location id appended as oldlocation.
                        href = url + "&oldlocation=" + user.getCurrentLocId();
                    }
                    // A body taken from the child is kept; only an empty one falls back to the
                    // node's display name.
                    if(body == null || body.equals(""))
                        body = node.getDisplayName();
                    return;
                }
                else
                {
                    navigable = false;
                    return;
                }
            }
            catch(CJException e)
            {
                // if evaluation fails, we might have a path to the remote objects
                String remotePath = checkForRemotePath(path, user.getCurrentLocation(), markupFormatter.getClientProfile().getServerIp(), user.getOperator());
                // Null means no usable remote path was found for the path, so the link
                // is disabled and an empty body gets an error text naming the path.
                if(remotePath == null)
                {
                    navigable = false;
                    if(body == null || body.equals(""))
                        body = "--Error : Invalid Control [Link] : path '" + path + "' invalid. --";
                    if(trace.general)
                        trace.error("Invalid path " + path);
                    return;
                }
                else
                {
                    // On a remote match the body defaults to the raw path text and navigable is
                    // left unchanged.
                    if(body == null || body.equals(""))
                        body = path;
                    href = remotePath;
                    return;
                }
            }
        }
    }

    /**
     * Evaluates the path from the current location and follows a shortcut one hop through its
     * TARGET attribute, returning the target's full path in that case and the original string
     * otherwise. A target that is itself a shortcut is not followed further. It throws
     * InvalidLocationException when the final node lacks view privilege.
     */
    private String processNodeString(String pathString, PlatformUserSession us) throws CoreExpressionException, InvalidLocationException
    {
        CoreNode newLocation = null;
        String newPath = pathString;
        newLocation = us.getCurrentLocation().evalToNode(pathString);
        // if the node is a shortcut, follow it to its target
        if(newLocation.isInCategory(268435456))
        {
            newLocation = newLocation.evalToNode(newLocation.getAttribute(CoreNode.TARGET));
            newPath = newLocation.getFullPath();
        }
        if(newLocation.hasViewPriv())
            return(newPath);
        throw new InvalidLocationException("User does not have permission to view " + pathString);
    }

    /**
     * Check for a valid gql expression in a local database that will get target of remote node.
     * Example: /channel=fox869001/schedule
     */
    private String checkForRemotePath(String pathString, CoreNode start,
                                      String currentIpAddress, Operator operator)
    {
        // Null, empty or a bare "/" has no parts to walk.
        if(pathString == null || pathString.length()==0 || "/".equals(pathString))
            return(null);
        // One leading and one trailing slash are stripped before splitting, e.g. "/a/b/" becomes
        // "a/b" and then the parts ["a", "b"].
        boolean leadingSlash = pathString.startsWith("/");
        if(leadingSlash)
            pathString = pathString.substring(1);

        if(pathString.endsWith("/"))
            pathString = pathString.substring(0,pathString.length()-1);

        // split into parts
        String[] sParts = pathString.split("/");

        if(sParts.length==1) // expression is "attribute" reference, no remote path possible
            return(null);

        int i=0;
        CoreNode node = start;

        while(i<sParts.length)
        {
            try
            {
                // An empty part, as from "a//b", ends the search with null.
                if(sParts[i].length()==0)
                {
                    return(null); // not local or remote path
                }
                else
                {
                    // Only the first part of an absolute path is evaluated as "/part"; every later
                    // part is a child lookup from the node reached so far.
                    if(i==0 && leadingSlash)
                        node = node.evalToNode("/"+sParts[i]);
                    else
                        node = node.getChild(sParts[i]);
                    ++i;
                }
            }
            catch(CJException e) {
                // at least one part of the path failed to work, possible that we have a remote path
                short nodeType = node.getNodeType();
                // Only these three node types allow a remote path; a failure under any other type
                // gives null.
                if(nodeType == 68
                    || nodeType == 67
                    || nodeType == 66
                    ) {
                    // disconnected node as base of failure, append remaining path to create "remote" path
                    StringBuffer newPath = new StringBuffer(node.getFullPath());
                    // The unresolved parts are appended from the failing index on, e.g. parts
                    // ["a","b","c"] failing at i=1 give node's full path + "/b/c".
                    while(i<sParts.length)
                        newPath.append("/").append(sParts[i++]);
                    try
                    {
                        return(LinkBuilderUtil.getHSLinkUrl(node, currentIpAddress, operator, newPath.toString()));
                    }
                    catch (CJException ignore){
                    }
                    // Reached only when the link URL could not be built.
                    return(null);
                }
                else {
                    return(null);
                }
            }
        }
        // whole expression evaluated, path must be "local"
        return(null);
    }

    public void addElement(Element child)
    {
        this.child = child;
    }
}
