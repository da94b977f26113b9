/*
 * Writes the opening anchor of a hyperlink into a JSP page, and later the link text and closing
 * </A>. doStartTag_lvl5 chooses a builder from the type attribute. A null type or "navigation"
 * gives a plain link, "source" resolves a source equipment in another tree, the popup types
 * resolve an action set down to a facet, and the add-on types give an onclick anchor. doAfterBody
 * keeps the trimmed body. doEndTag_lvl5 writes that body, or the display name of the node at path
 * when the body is empty, then </A>, and then calls doRelease to reset the attributes.
 * Link-building errors become an inert JavaScript anchor, which may carry a script that throws the
 * message in the page.
 */
package com.callazo.green.web.jsp.tags;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.web.UrlBean;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.web.InvalidLocationException;
import com.callazo.green.web.LocationRequest;
import com.callazo.green.web.PlatformUserSession;
import com.callazo.green.web.actionset.Action;
import com.callazo.green.web.actionset.ActionCategory;
import com.callazo.green.web.actionset.ActionInstance;
import com.callazo.green.web.actionset.ActionSet;
import com.callazo.green.web.actionset.Facet;
import com.callazo.green.web.coreaccess.PrimitiveBinder;

import java.io.IOException;
import java.io.Writer;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.BodyContent;

/**
 *  Tag which allows for a reasonably simple encoding
 *  of hyperlinks into a Green JSP page.
 */
public class TagLink extends LinkBodyTagBase
{
    /**
     * Shared logger. Its verbose flag controls the extra error log in createLink.
     */
    private static final CJTrace trace = new CJTrace(TagLink.class);


    private String path;
    private String page;
    private String type;
    private String category;
    /**
     * Trimmed body text captured by doAfterBody. When it is null or empty, doEndTag_lvl5
     * substitutes a display name.
     */
    private String bodyValue = null;
    private String actioncat;
    private String instance;
    private String facet;
    /**
     * Read only by createInteractivePopupLink. When set, the action set is built from "custom" +
     * altpath instead of "action-set".
     */
    private String altpath; // alternate property path to bind action set too, i.e. 'triangle-icon=/system/folder'
    /**
     * Extra JavaScript object entries for popup links. When null, the popup gets
     * 'savesize':'logic' and its size from main.popupsizes.
     */
    private String urlparams;

    /**
     * CSS class given to the anchor when no category attribute is supplied.
     */
    public static final String CATEGORY_LINKTEXT = "linkText";
    /**
     * The type constants are compared case-insensitively in doStartTag_lvl5. Any type not listed
     * produces a plain anchor whose href is path.
     */
    public static final String TYPE_NAVIGATION = "navigation";
    public static final String TYPE_SOURCE = "source";
    public static final String TYPE_INTERACTIVEPOPUP = "interactivepopup";
    public static final String TYPE_OPTIONSPOPUP = "optionspopup";
    public static final String TYPE_ADDONPOPUP = "add-on-popup";
    public static final String TYPE_ADDON = "add-on";

    /******************************************************
    ****       Setter Methods                     *********
    ******************************************************/

    public TagLink()
    {
    }

    public void setPath( String value )
    {
        path = value;
    }

    public void setPage( String value )
    {
        page = value;
    }

    public void setType( String value )
    {
        type = value;
    }

    /**
     * Set the category
     * @param value the category of the link
     */
    @Override
    public void setCategory( String value )
    {
        category = value;
    }

    public void setActioncat( String value )
    {
        actioncat = value;
    }

    public void setInstance( String value )
    {
        instance = value;
    }

    public void setFacet( String value )
    {
        facet = value;
    }

    public void setAltpath(String altpath)
    {
        this.altpath = altpath;
    }

    public void setUrlparams(String urlparams)
    {
        this.urlparams = urlparams;
    }

    /******************************************************
    ****       Getter Methods                     *********
    ******************************************************/

    public String getPath()
    {
        return path;
    }

    public String getPage()
    {
        return page;
    }

    public String getType()
    {
        return type;
    }

    /**
     * Get the category
     * @return  the category of the tag
     */
    @Override
    public String getCategory()
    {
        return category;
    }

    public String getActioncat()
    {
        return actioncat;
    }

    public String getInstance()
    {
        return instance;
    }

    public String getFacet()
    {
        return facet;
    }

    public String getAltpath()
    {
        return altpath;
    }

    public String getUrlparams()
    {
        return urlparams;
    }

    /********************************************************************************
    *** Protected Methods
    ********************************************************************************/

    /**
     * Write out the start tag
     * @param writer : the write to write ioto
     * @throws javax.servlet.jsp.JspTagException * @see javax.servlet.jsp.tagext.TagSupport#doStartTag()
     */
    @Override
    public void doStartTag_lvl5(Writer writer)
      throws JspTagException
    {
        final String linkString;

        // Writes the default into the field itself, so getCategory, which the popup links use,
        // also returns linkText afterwards.
        if ((category == null) || (category.length() == 0))
        {
            category = CATEGORY_LINKTEXT;
        }

        if ((type != null) && !type.equalsIgnoreCase(TYPE_NAVIGATION))
        {
            if(type.equalsIgnoreCase(TYPE_SOURCE))
            {
                // For source links the path attribute names the tree to search, not a node.
                linkString = createSourceLink(path, page, actioncat, instance, facet );
            }
            else if(type.equalsIgnoreCase(TYPE_INTERACTIVEPOPUP))
            {
                linkString = createInteractivePopupLink(path, urlparams, false);
            }
            else if(type.equalsIgnoreCase(TYPE_ADDONPOPUP))
            {
                linkString = createAddOnLink(true, path);
            }
            else if(type.equalsIgnoreCase(TYPE_ADDON))
            {
                linkString = createAddOnLink(false, path);
            }
            else if(type.equalsIgnoreCase(TYPE_OPTIONSPOPUP))
            {
                linkString = createInteractivePopupLink(path, urlparams, true);
            }
            else
            {
                // Unrecognised type: path is copied verbatim as the href with no resolution.
                linkString = "<A class=\"" + category + "\" href=\"" + path + "\" >";
            }
        }
        else
        {
            linkString = createLink(path, page, category, actioncat, instance, facet);
        }

        String linkStringEx = linkString;

        // createLink returns the exception message when a CJException occurs, and that message may
        // be null. A null string is replaced by an inert anchor so the </A> written by the end tag
        // still closes an element.
        if (linkStringEx == null)
        {
            linkStringEx = "<A href=\"JavaScript: \" >";
        }

        try
        {
            writer.write(linkStringEx);
        }
        catch (IOException ioex)
        {
            // Wraps the IO failure as a tag exception, appending the exception text to the
            // message.
            throw new JspTagException("IO Error in doStartTag_lvl5" + ioex);
        }
    }

    /**
     * With isPopup the target is _blank (new window), otherwise _top (whole browser window). The
     * onclick result of top.prepareAddOnNav() decides whether the browser follows href.
     */
    private String createAddOnLink(final boolean isPopup, final String path)
    {
        final StringBuilder result = new StringBuilder();
        result.append("<a target=\"");
        if (isPopup)
        {
            result.append("_blank");
        }
        else
        {
            result.append("_top");
        }

        result.append("\" class=\"linkText\" onclick=\"return top.prepareAddOnNav();\" href=\"" + path + "\">");

        return result.toString();
    }

    /**
     * Wraps the href computed by the base class in an anchor with class cat. CJRuntimeException is
     * rethrown, and logged first only when the trace is verbose. A checked CJException instead
     * makes its message text the returned markup.
     */
    @Override
    protected String createLink(final String pathString, final String actionString, final String cat, final String actioncatString, final String instanceString, final String facetString)
    {
        try
        {
            String hrefInfo = super.createLink(pathString, actionString, cat, actioncatString, instanceString, facetString);
            return new StringBuffer("<A class=\"").append(cat).append("\" href=\"").append(hrefInfo).append("\" />").toString();
        }
        catch (CJRuntimeException e)
        {
        	// The more specific runtime exception needs to be rethrown
            if (trace.verbose)
            {
            	trace.error(e.getMessage(), e);
            }
            throw e;
        }
        catch(CJException e)
        {
            return e.getMessage();
        }
    }

    /**
     * Opens its own data session and starts at the session's evaluated tree location. It climbs to
     * the nearest node in category 8192, resolves that node's source in the tree named by
     * treeType, and delegates to createLink with the source's full path. Every failure returns an
     * error link, and the session is closed in finally.
     */
    private String createSourceLink(String treeType, String actionString, String actioncatString, String instanceString, String facetString)
    {
        PlatformUserSession userSession = null;
        userSession = getUserSession();
        CoreNode demandNode = null;
        CoreDataSession cds = null;
        try
        {
            cds = CoreDataSession.open(userSession);
            CoreNode locationNode = userSession.getLocationObject().getEvaluatedTreeLocation(cds);
            demandNode = locationNode;

            // climb up the tree until an equipment is found - create link from current location if current location is
            // not an equipment.

            while(demandNode != null && ! demandNode.isInCategory(8192))
            {
                demandNode = demandNode.getParent();
            }

            if(demandNode == null)
            {
                // The location may itself be null; it is then shown as an empty path in the
                // message.
                final String errorString = "Link to source at \"" + (locationNode == null ? "" : locationNode.getFullPath()) + "\" is not at an equipment and does not have an equipment as a parent";
                trace.error(errorString);
                return createErrorLink(errorString);
            }

            // Get the source equipment for the demand equipment.
            // this handles error throwing

            // We now have the source now create the the href
            CoreNode sourceNode;
            try
            {
                // The node found by the climb is cast to CoreEquipmentNode. If it is another
                // class, the cast throws, and the outer catch turns that into the generic error
                // link.
                sourceNode = getSourceForEquipment((CoreEquipmentNode) demandNode, treeType);
            }
            catch (CoreNotFoundException ex)
            {
                trace.error("Could not create source link", ex);
                return createErrorLink(ex.toString());
            }
            // Uses the category field, already defaulted in doStartTag_lvl5, rather than a
            // parameter.
            return createLink(sourceNode.getFullPath(), actionString, category, actioncatString, instanceString, facetString);
        }
        catch(Exception ex)
        {
            final String errorString = "Could not create a source link for the current location";
            trace.error( errorString, ex );
            return createErrorLink( errorString );
        }
        finally
        {
            if(cds != null)cds.close();
        }
    }

    /**
     * Get the source equipment for an equipment by looking in the requested tree.
     * @param node the demand equipment
     * @param treeType the tree to look in
     * @return the source equipment node
     */
    public static CoreNode getSourceForEquipment(CoreEquipmentNode node, String treeType) throws CoreNotFoundException {
        try
        {
            // First attempt: evaluate ~changetree(treeType) from the equipment, then take the
            // TARGET attribute of the found node's parent as the source.
            CoreNode sourceNode = node.evalToNode("~changetree(" + treeType + ")");
            return sourceNode.getParent().getCoreNodeAttribute(CoreNode.TARGET);
        }
        catch (CoreExpressionException cee)
        {
            // Fallback used only when the expression fails. The tree name is lowercased to find a
            // logical source tree parent, which is accepted only when its own parent's reference
            // name is avsaddress; the equipment is then evaluated from it.
            try {
                CoreNode sourceNode =
                        CoreNode.findLogicalSourceTreeParent(node, treeType.toLowerCase());
                if (sourceNode != null && sourceNode.getParent().getReferenceName().equals("avsaddress"))
                {
                    return sourceNode.evalToNode("~equipment");
                }
                else // the equipment is not in the requested tree, and doesn't have a default source tree
                {
                    throw new CoreNotFoundException("Link to " + treeType + " source at \"" + node.getFullPath() +
                            "\" failed because this equipment is not in the " + treeType + " tree");
                }
            }
            catch (Exception ex) {
                // Catches everything raised in the fallback, including the exception thrown just
                // above. The caller therefore gets this longer message whenever the fallback does
                // not return a node.
                throw new CoreNotFoundException("Link to " + treeType + " source at \"" + node.getFullPath() +
                        "\" failed because this equipment is not in the " + treeType + " tree and this system does not " +
                        "have default source rules defined for that tree");
            }
        }
    }

    /**
     * processNodeString converts the path attribute, and an invalid location yields an error link
     * with no script. The converted path is evaluated from the current location through the
     * associator's data session. The resulting node supplies the action set, from which a facet is
     * chosen and encoded into a JavaScript popup call.
     */
    private String createInteractivePopupLink(final String pathString, final String additionalParams, final boolean showSystemSetupFrame)
    {
        CoreDataSession cds = null;
        PlatformUserSession userSession = null;
        try
        {
            String newPath = null;
            try
            {
                newPath = processNodeString(pathString);
            }
            catch (InvalidLocationException ilex)
            {
                return createErrorLink(null);
            }

            userSession = getUserSession();
            CoreNode dbPathNode = null;
                dbPathNode = userSession.getLocationObject().getEvaluatedTreeLocation(userSession.getAssociator().getCoreDataSession());
                dbPathNode = dbPathNode.evalToNode(newPath);
            // ... get the parameter
            dbPathNode.getCoreNodeAttribute(CoreNode.ACTION_SET);
            // ... get the actionset
            ActionSet actionSet = new ActionSet(dbPathNode, altpath == null ? "action-set" : "custom" + altpath);

            // ...get the specified action, with instance and facet
            Action requestedAction = null;
            ActionInstance requestedInstance = null;
            ActionCategory requestedCategory = null;
            Facet requestedFacet = null;
            // Each level is looked up only if the one above was found and its attribute is set:
            // page, then actioncat, then instance, then facet.
            if(page != null)
            {
                requestedAction = actionSet.getActionByName(page, dbPathNode);
                if(requestedAction != null && actioncat != null)
                {
                    requestedCategory = requestedAction.getActionCategoryByName(actioncat, dbPathNode);
                    if (requestedCategory != null && instance != null)
                    {
                        requestedInstance = requestedCategory.getActionInstanceByName(instance);
                        if (requestedInstance != null && facet != null)
                        {
                            requestedFacet = requestedInstance.getFacetByName(facet, dbPathNode);
                        }
                    }
                }
            }

            // ... if not found, fall back
            if(requestedFacet == null)
            {
                if(requestedInstance == null)
                {
                    if(requestedCategory == null)
                    {
                        if(requestedAction == null)
                        {
                            requestedFacet = actionSet.getFallbackFacet(dbPathNode);
                        }
                        else
                        {
                            requestedFacet = requestedAction.getFallbackFacet(dbPathNode);
                        }
                    }
                    else
                    {
                        requestedFacet = requestedCategory.getFallbackFacet(dbPathNode);
                    }
                }
                else
                {
                    requestedFacet = requestedInstance.getFallbackFacet(dbPathNode);
                }
            }

            String params = "";
            // Caller-supplied params replace the default savesize entry; the two are never
            // combined.
            if (additionalParams != null)
            {
                params += additionalParams;
            }
            else
            {
                params += "'savesize':'logic'";
            }
            StringBuffer linkText = new StringBuffer();
            // The options popup opens a dual-frame SystemOptions dialog with the config tree on
            // the right. A UrlBean is built from the resolved action, category, instance and facet
            // names. All four must be resolved here; otherwise the exception is caught below and
            // an error link is returned.
            if (showSystemSetupFrame)
            {
                UrlBean urlBean = new UrlBean(dbPathNode.getPath(), actionSet.getLocationPath(), requestedAction.getName(), requestedCategory.getName(), requestedInstance.getName(), requestedFacet.getName(), false);
                linkText.append("<A class=\"");
                linkText.append(getCategory());
                linkText.append("\" href=\"JavaScript:frameManager.Dialogs.openDualFrame('SystemOptions',{'leftPage':'/_common/lvl5/setup/options/navtableframe_options.jsp',");

                linkText.append("'rightPage':'" + LocationRequest.encodeLocationUri("/trees/config/system", null, null, null, null, null) + "',");
                linkText.append("'pageCount':top.main.getPageCount(),'displayAcceptCancel':'true', 'showTree':'config',");

                // The encoded bean URI is escaped for a JavaScript string and passed through
                // escape() in the browser.
                linkText.append("'actionBean':escape('"+ CJIO.js(LocationRequest.encodeLocationUri(urlBean)) +"')}," );
                linkText.append("{'width':'1000', 'height':'500', 'modal':'false'},");

                linkText.append( "{'title':main.globalLangInfo.systemOptions},null");

                linkText.append( ");\" >");
            }
            else
            {
                // The ordinary popup opens one modal frame on the facet's encoded location URI.
                // Its size is fixed at 700x600 when params were given, otherwise it comes from
                // main.popupsizes logicW and logicH.
                linkText.append("<A class=\"");
                linkText.append(getCategory());
                linkText.append("\" href=\"JavaScript:frameManager.Dialogs.openFrame('popLink', '");
                linkText.append(CJIO.urlPath(LocationRequest.encodeLocationUri(requestedFacet)));
                linkText.append("', {" + params + "}, ");
                if (additionalParams != null)
                {
                    linkText.append("{'modal':'yes', 'width':'700', 'height':'600'}, null, null");

                }
                else
                {
                    linkText.append("{'modal':'yes', 'width':main.popupsizes['logicW'], 'height':main.popupsizes['logicH']}, null, null");
                }
                linkText.append(");\" >");
            }
            return linkText.toString();
        }
        catch(Exception ex)
        {
            // The message names pathString as originally given, before processNodeString converted
            // it.
            final String errorString = "Could not create a link to pop up an interactive logic page for microblock \"" + pathString + "\"";
            trace.error( errorString, ex );
            return createErrorLink( errorString );
        }
        finally
        {
            if(cds != null)cds.close();
        }
    }

    /**
     * create error link with error message
     * @param errorMessage the message to throw in the page, or null for none
     * @return the link markup
     */
    @Override
    protected String createErrorLink(String errorMessage)
    {
        // The anchor is left open; doEndTag_lvl5 later writes text and </A> after it.
        String result = "<A href=\"JavaScript: \">";

        if(errorMessage != null)
        {
            // The message is escaped for a single-quoted JavaScript string, so the page throws
            // CJException.InvalidValue when it reaches this script.
            result += "<script>throw new CJException.InvalidValue('"+ CJIO.js(errorMessage) +"');</script>";
        }

        return result;
    }

    /**
     * Capture the bodyContent
     *
     * @throws javax.servlet.jsp.JspException * @see javax.servlet.jsp.tagext.TagSupport#doAfterBody()
     */
    @Override
    public int doAfterBody() throws JspException
    {
        // Stores the body instead of writing it, and SKIP_BODY stops further evaluation. The text
        // therefore appears only once, inside the anchor written by doEndTag_lvl5. Any failure is
        // reported as a generic JspException.
        try
        {
            BodyContent bodyContent = getBodyContent();

            if(bodyContent != null)
            {
                bodyValue = bodyContent.getString();
                bodyValue = bodyValue.trim();
            }

            return SKIP_BODY;
        }
        catch (Exception ex)
        {
            throw new JspException("Invalid body content");
        }
    }

    /**
     * write out the close tag and body value (if any)
     * @param writer : the writer to write into
     * @throws javax.servlet.jsp.JspTagException * @see javax.servlet.jsp.tagext.TagSupport#doEndTag()
     */
    @Override
    public void doEndTag_lvl5(Writer writer, PrimitiveBinder primBinder)
      throws JspTagException
    {
        try
        {
            // With no body, the link text is the display name of the node reached by evaluating
            // path from the bound node. For example, an empty body with path "child" shows the
            // child's display name.
            if((bodyValue == null) || bodyValue.equals(""))
            {
                final CoreNode current;
                try
                {
                    current = primBinder.getNode(); // current has already been converted in base class
                    CoreNode node = current.evalToNode(path);
                    bodyValue = node.getDisplayName();
                }
                catch (CoreExpressionException e)
                {
                    // When the expression fails, a remote tag with a non-empty path shows the path
                    // itself. Otherwise a single space is written so the anchor is not empty.
                    if ( isRemote && path != null && path.length() != 0)
                        bodyValue = path;
                    else
                        bodyValue = " ";
                }
            }

            writer.write(bodyValue);

            writer.write("</A>");
        }
        catch (IOException ioex)
        {
            throw new JspTagException("Error in TagLink: " + ioex.toString());
        }
        finally
        {
            // Runs even after an IO failure, so the attributes are reset before this handler
            // instance is used again.
            doRelease();
        }
    }

    @Override
    public void doRelease()
    {
        // Lets the base class release its state first, then clears this tag's attributes and
        // captured body.
        super.doRelease();
        path = null;
        page = null;
        type = null;
        category = null;
        bodyValue = null;
        actioncat = null;
        instance = null;
        facet = null;
    }
}
