/*
 * Implements a JSP body tag that embeds an add-on page in an iframe framed by a table with custom
 * scroll bars. doStartTag creates its own BaseTagHelper, resolves the location against the
 * session's current location, and starts a query string with the reserved loc, w_ctx and h_ctx
 * parameters; addParameter can append further names. doEndTag wraps that inner URL, already
 * encoded, into an outer URL for a shared content JSP. It then writes the table, the iframe, the
 * ScrollPane script and two scroll bars. Errors are written to the page as script errors, and
 * every field is cleared in a finally block.
 */
package com.callazo.green.web.jsp.tags.addon;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJIO;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.web.PlatformUserSession;
import com.callazo.green.web.cjx.xml.IdGenerator;
import com.callazo.green.web.jsp.controls.JavaScriptCodeBuilder;
import com.callazo.green.web.jsp.tags.BaseTagHelper;
import com.callazo.green.web.jsp.tags.TagScrollBar;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyTagSupport;

public class TagAddonInclude extends BodyTagSupport
{
    /**
     * This generator is static, so every instance shares it. Each generated id also derives the
     * iframe id (_p) and the scroll bar ids (_hb and _vb).
     */
    public static final IdGenerator ID_GEN = new IdGenerator("AOI"); //$NON-NLS-1$

    String addon;
    String url;
    String location;
    String width;
    String height;
    /**
     * This builder is created in doStartTag and set back to null by cleanup. addParameter relies
     * on it being non-null.
     */
    StringBuilder parameters;
    BaseTagHelper tagHelper;

    public String getAddon()
    {
        return addon;
    }

    public void setAddon(String addon)
    {
        this.addon = addon;
    }

    public String getUrl()
    {
        return url;
    }

    public void setUrl(String url)
    {
        this.url = url;
    }

    public String getLocation()
    {
        return location;
    }

    public void setLocation(String location)
    {
        this.location = location;
    }

    public String getWidth()
    {
        return width;
    }

    public void setWidth(String width)
    {
        this.width = width;
    }

    public String getHeight()
    {
        return height;
    }

    public void setHeight(String height)
    {
        this.height = height;
    }

    /**
     * Callers of addParameter may not use these names.
     */
    public static Set reserved = new HashSet();
    static
    {
        reserved.add("loc"); //$NON-NLS-1$
        reserved.add("w_ctx"); //$NON-NLS-1$
        reserved.add("h_ctx"); //$NON-NLS-1$
        reserved.add("webctx"); //$NON-NLS-1$
    }

    public void addParameter(String name, String value) throws CJException
    {
        // For example, adding "loc" throws CJException. Any other name is appended as a normal
        // query parameter.
        if (reserved.contains(name)) throw new CJException("The parameter name \"" + name + "\" is reserved for internal use."); //$NON-NLS-1$ //$NON-NLS-2$
        addReservedParameter(name, value);
    }

    private void addReservedParameter(String name, String value)
    {
        // The first parameter opens the query with "?" and each later one uses "&". For example,
        // loc and w_ctx give "?loc=...&w_ctx=...".
        if (parameters.length() == 0)
        {
            parameters.append("?"); //$NON-NLS-1$
        }
        else
        {
            parameters.append("&"); //$NON-NLS-1$
        }

        // Only the value is encoded with CJIO.urlQuery. The name is appended unchanged.
        parameters.append(name).append("=").append(CJIO.urlQuery(value)); //$NON-NLS-1$
    }

    public int doStartTag() throws JspException {
        //initialization does not occur prior to doStartTag being called (as one might expect)
        tagHelper = new BaseTagHelper();
        // The helper must be initialised with the page context before getUs can return the
        // session.
        tagHelper.initialization(pageContext);
        // A fresh builder is created at each start, so parameters from an earlier use are not
        // carried over.
        parameters = new StringBuilder();

        PlatformUserSession us = tagHelper.getUs();

        try
        {
            // With no location attribute, the current location's path is used. Otherwise the
            // attribute is evaluated as an expression from the current location, and the resulting
            // node's path is used.
            if (getLocation() == null)
            {
                setLocation(us.getCurrentLocation().getPath());
            }
            else
            {
                setLocation(us.getCurrentLocation().evalToNode(getLocation()).getPath());
            }
        }
        catch(CoreExpressionException cne)
        {
            // The body and doEndTag still run after this error, but the iframe URL then carries
            // none of the reserved parameters.
            generateError(cne);
            return super.doStartTag();
        }

        // loc is added first, so it receives the leading "?".
        addReservedParameter("loc", getLocation()); //$NON-NLS-1$
        addReservedParameter("w_ctx", getWidth()); //$NON-NLS-1$
        addReservedParameter("h_ctx", getHeight()); //$NON-NLS-1$

        return super.doStartTag();
    }

    public int doEndTag() throws JspException
    {
        // When no url attribute is given, it defaults to "include_content".
        if (getUrl() == null)
        {
            setUrl("include_content"); //$NON-NLS-1$
        }


        try
        {
            String scriptId = ID_GEN.generateId();
            createScrollBegin(scriptId);
            // For example, the result is "/include_content?loc=...&w_ctx=200&h_ctx=100". It is
            // encoded again as one outer parameter.
            includeContent(getAddon(), "/" + getUrl() + parameters, scriptId); //$NON-NLS-1$
            createScrollEnd(scriptId);
        }
        catch (Exception e)
        {
            generateError(e);
        }
        finally
        {
            // Fields are cleared whether or not writing failed.
            cleanup();
        }

        // EVAL_PAGE lets the rest of the page continue after an error.
        return EVAL_PAGE;
    }

    private void generateError(Exception e)
    {
        JavaScriptCodeBuilder builder = new JavaScriptCodeBuilder(pageContext.getOut());
        builder.beginScript();
        builder.invalidValueError(e.getMessage());
        builder.endScript();

        // Besides the script error, the stack trace is printed to standard error.
        e.printStackTrace();
    }

    protected String getIframeUrl()
    {
        PlatformUserSession us = tagHelper.getUs();

        // While the session's time machine is started, the iframe shows the invalid-content page
        // instead of the add-on.
        if ( us.isTimeMachineStarted() )
            return "/_common/lvl5/includes/addons/invalid_content.jsp"; //$NON-NLS-1$
        else
            return "/_common/lvl5/includes/addons/addon_content.jsp"; //$NON-NLS-1$
    }

	protected void includeContent(String addon, String contentUrl, String scriptId) throws ServletException, IOException
    {
        // addon and the session id are inserted as they are. Only the content URL is encoded, so
        // its own "?" and "&" stay inside the url parameter.
        String url = getIframeUrl() + "?addon=" + addon + "&wbs=" + tagHelper.getUs().getId() + "&url=" + CJIO.urlQuery(contentUrl); //$NON-NLS-1$

        // width and height are treated as pixel counts. The frame stays hidden until its onload
        // handler makes it visible.
        String styles = "width:" + getWidth() + "px; height:" + getHeight() +"px; visibility:hidden;"; //$NON-NLS-1$ //$NON-NLS-2$
        String onload = "onload=\"this.style.visibility = 'visible';\""; //$NON-NLS-1$

        // In mobile view the iframe keeps its default scrolling behaviour.
        String disableDefaultIframeScrolling = "scrolling=\"no\""; //$NON-NLS-1$
        Boolean isMobile = (Boolean)pageContext.getSession().getAttribute("isMobile"); //$NON-NLS-1$
        // Only a session attribute isMobile equal to true removes scrolling="no". An absent
        // attribute or false keeps it.
        if (isMobile != null && isMobile)
            disableDefaultIframeScrolling = ""; //$NON-NLS-1$

        // The iframe id scriptId_p is the pane id that createScrollEnd passes to ScrollPane.
        String iframeStr = "<iframe id=\"" + scriptId + "_p\" src=\"" + url + "\" style=\"" + styles + "\" allowtransparency=\"true\" " + onload + ' ' + disableDefaultIframeScrolling + " frameborder=\"0\"></iframe>"; //$NON-NLS-1$ //$NON-NLS-2$
        pageContext.getOut().write(iframeStr);
    }

    private void createScrollBegin(String scriptId) throws IOException, JspException {

        // This opens the table and the first cell, which createScrollEnd closes. The iframe must
        // be written between the two calls.
        appendText("<table cellpadding=\"0\" cellspacing=\"0\" border=\"0\">\n" + //$NON-NLS-1$
                "  <tr>\n" + //$NON-NLS-1$
                "   <td style=\"width:" + getWidth() + "px; height:" + getHeight() + "px;\">\n"); //$NON-NLS-1$ //$NON-NLS-2$
    }
    private void createScrollEnd(String scriptId) throws IOException, JspException {
        // ScrollPane receives the pane, horizontal bar and vertical bar ids. The next two
        // arguments are the literal string "null", because a null concatenates as "null".
        appendText("<script>var " + scriptId + "=new ScrollPane" + "(\"" + scriptId + "_p" + "\", " + "\"" + scriptId + "_hb" + "\", " + "\"" + scriptId + "_vb" + "\", \"" + null + "\", \"" + null + "\", true" + ");</script>"); //$NON-NLS-1$ //$NON-NLS-2$
        appendText("   </td>\n" + //$NON-NLS-1$
                "   <td style=\"line-height:1px; font-size:1px; vertical-align:top; width:14px; height:" + getHeight() + "px\"  class=\"printHide\">\n"); //$NON-NLS-1$ //$NON-NLS-2$
        // The vertical bar sits in a 14px column to the right of the pane. The horizontal bar sits
        // in a 14px row below it, with an empty 14x14 corner cell.
        createScrollBar(scriptId + "_vb", "true");  //$NON-NLS-1$//$NON-NLS-2$
        appendText("   </td>\n" + //$NON-NLS-1$
                " </tr>\n" + //$NON-NLS-1$
                " <tr>\n" + //$NON-NLS-1$
                "   <td style=\"line-height:1px; font-size:1px; vertical-align:top; width:" + getWidth() + "px; height:14px\" class=\"printHide\">\n"); //$NON-NLS-1$ //$NON-NLS-2$
        createScrollBar(scriptId + "_hb", "false"); //$NON-NLS-1$ //$NON-NLS-2$
        appendText("   </td>\n" + //$NON-NLS-1$
                "   <td style=\"width:14px; height:14px;\"> </td>\n" + //$NON-NLS-1$
                " </tr>\n" + //$NON-NLS-1$
                "</table>"); //$NON-NLS-1$
    }

    private void createScrollBar(String id, String vert) throws JspException {
        // The TagScrollBar lifecycle is run by hand against the same page context, so its output
        // lands inline at this point. vert is the string "true" or "false".
        TagScrollBar scrollVBar = new TagScrollBar();
        scrollVBar.setPageContext(pageContext);
        scrollVBar.setId(id);
        scrollVBar.setVertical(vert);
        scrollVBar.doStartTag();
        scrollVBar.doAfterBody();
        scrollVBar.doEndTag();
        scrollVBar.release();
    }

    private void appendText(String text) throws IOException
    {
        pageContext.getOut().write(text);
    }

    public void cleanup()
    {
        addon = null;
        url = null;
        location = null;
        width = null;
        height = null;
        parameters = null;
        // The helper is released and then dropped. Because doStartTag creates a new one, the next
        // use starts clean.
        tagHelper.release();
        tagHelper = null;
    }
}
