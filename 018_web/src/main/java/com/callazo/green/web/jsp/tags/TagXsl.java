/*
 * Implements a JSP body tag that assembles an XSL stylesheet and writes JavaScript that constructs
 * a ControlXml client object bound to a data source reference. doStartTag_lvl5 resets the captured
 * body and doAfterBody_lvl5 stores it; doEndTag_lvl5 uses it. The stylesheet either wraps the body
 * in a fixed header and footer, or comes from a file under the web root. In the file case,
 * placeholder templates that the body redefines are removed and the body is inserted before the
 * closing element. Any exception at the end tag is rethrown as a JspTagException, not written as a
 * script error.
 */
package com.callazo.green.web.jsp.tags;

import com.callazo.green.core.main.CoreProduct;
import com.callazo.green.web.coreaccess.PrimitiveBinder;
import com.callazo.green.web.jsp.controls.JavaScriptCodeBuilder;

import java.io.File;
import java.io.IOException;
import java.io.Writer;

import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.PageContext;

import org.apache.commons.io.FileUtils;

/**
 * The tag implementation for the &lt;controlj:xsl&gt; tag.
 *
 */
public class TagXsl extends BodyTagBase
{
    /**
     * The header and footer are used only when no xslurl is given.
     */
    public static final String BODY_HEADER = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<xsl:stylesheet version=\"1.0\"  xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">";
    public static final String BODY_FOOTER = "</xsl:stylesheet> ";

    /**
     * These are slot indices into the tag helper's parameter arrays. paramNames has 13 slots, so
     * 12 is the highest index.
     */
    protected static final int XSL_URL = 9;
    protected static final int COMPONENT = 10;
    protected static final int SELECT = 11;
    protected static final int DATASOURCEREF = 12;

    String handlerString;
    String body;
    /**
     * minselected is kept in this field, not in the tag helper. It defaults to 0.
     */
    private int minSelected = 0;

    private static String[] paramNames = new String[13];

    static
    {
        BaseTagHelper.initBaseParamNames(paramNames);
        paramNames[XSL_URL] = "";
        paramNames[COMPONENT] = "";
        paramNames[SELECT] = "";
        paramNames[DATASOURCEREF] = "";
    }

    public TagXsl() 
    { 
        tagHelper.setParameterValueArray(new String[paramNames.length]);
    }

    public TagXsl(PageContext pageContext) 
    { 
        this.pageContext = pageContext;
        tagHelper.setParameterValueArray(new String[paramNames.length]);
    }

    public void setXslurl(String value) {tagHelper.setParameter(XSL_URL, value);}
    public void setComponent(String value) {tagHelper.setParameter(COMPONENT, value);}
    public void setSelect(String value) {tagHelper.setParameter(SELECT, value);}
    public void setMinselected(int value){minSelected = value;}
    public void setDatasourceref(String value) {tagHelper.setParameter(DATASOURCEREF, value);}

    public String getXslurl() {return tagHelper.getParameter(XSL_URL);}
    public String getComponent() {return tagHelper.getParameter(COMPONENT);}
    public String getSelect() {return tagHelper.getParameter(SELECT);}
    public int getMinselected() {return minSelected;}
    public String getDatasourceref() {return tagHelper.getParameter(DATASOURCEREF);}

    protected void doRelease()
    {
        tagHelper = null;
        handlerString = null;
    }

    protected void doStartTag_lvl5(Writer out) throws JspTagException
    {
        // The body is reset at each start, so a body from an earlier use cannot reach
        // createStyleSheet unless doAfterBody_lvl5 stores a new one.
        body = null;
    }

    protected void doAfterBody_lvl5(Writer out) throws JspTagException
    {
        // This keeps the raw body text for use as XSL content.
        body = getBodyContent().getString();
    }

    private String createStyleSheet() throws IOException
    {	String baseStyleSheet;
		
	    baseStyleSheet = loadStyleSheet();
		// A null body is normalised to "" so that concatenation and contains() work below.
		if (body == null) {
			body = "";
		}
		
    	if (baseStyleSheet == null)
		{
			// With no file, a body that holds one xsl:template becomes header + template + footer.
			baseStyleSheet = BODY_HEADER + body + BODY_FOOTER;
		}
		else
		{
            // Each of these five names is removed from the loaded file only when the body defines
            // a template with that name.
            baseStyleSheet = replacePlaceholderTemplates("header", baseStyleSheet);
            baseStyleSheet = replacePlaceholderTemplates("content", baseStyleSheet);
            baseStyleSheet = replacePlaceholderTemplates("empty_content", baseStyleSheet);
            baseStyleSheet = replacePlaceholderTemplates("footer", baseStyleSheet);
            baseStyleSheet = replacePlaceholderTemplates("script", baseStyleSheet);
			// String.replace inserts the body before every occurrence of the closing stylesheet
			// tag in the file.
			baseStyleSheet = baseStyleSheet.replace("</xsl:stylesheet>", body + "</xsl:stylesheet>");
        }

        return baseStyleSheet;
    }

    /**
     * The test is a prefix match on the body, so a body naming "headerRow" also matches "header".
     * Only the exact self-closing form is removed: <xsl:template name="header"/>.
     */
    private String replacePlaceholderTemplates(String placeholder, String styleSheet) {
        if (body.contains("<xsl:template name=\"" + placeholder)) {
            return styleSheet.replace("<xsl:template name=\"" + placeholder + "\"/>", "");
        } else {
            return styleSheet;
        }
    }
    
    private String loadStyleSheet() throws IOException
	{
    	// The path is resolved against CoreProduct's web root and read as UTF-8. null signals that
    	// no file is used.
    	if (getXslurl() != null)
            {return FileUtils.readFileToString(new File(CoreProduct.getWebrootDir(), getXslurl()), "UTF-8");} //$NON-NLS-1$ //$NON-NLS-2$
        return null;
    }

    protected void doEndTag_lvl5(Writer out, PrimitiveBinder primBinder) throws JspTagException
    {
        try
        {
        	String xsl = createStyleSheet();
            
            JavaScriptCodeBuilder builder = new JavaScriptCodeBuilder(out);
            // For example, component "grid" gives "gridHandler". It is passed with false, like the
            // flags and the count below.
            final String handlerName = getComponent()+"Handler"; //$NON-NLS-1$

            builder.beginScript();
            builder.append("\nvar "); //$NON-NLS-1$
            builder.append(getControlid());
            builder.append("= new ControlXml("); //$NON-NLS-1$
            // The data source reference, the stylesheet, the control id and the category are
            // passed with true.
            builder.addParameterNoComma(getDatasourceref(), true);
            builder.addParameter(xsl, true);
            builder.addParameter(handlerName, false);

            // The mapping is case-insensitive. "none" gives false,false,false; "single" gives
            // true,false,false; "toggle" gives true,true,true; any other value gives
            // true,true,false.
            boolean allowSelect = !getSelect().equalsIgnoreCase("none"); //$NON-NLS-1$
            boolean allowMultiSelect = allowSelect && !getSelect().equalsIgnoreCase("single"); //$NON-NLS-1$
            boolean toggleSelect = allowMultiSelect && getSelect().equalsIgnoreCase("toggle"); //$NON-NLS-1$

            builder.addParameter(Boolean.toString(allowSelect), false);
            builder.addParameter(Boolean.toString(allowMultiSelect), false);
            builder.addParameter(Boolean.toString(toggleSelect), false);
            builder.addParameter(getControlid(), true);

            // A missing category is replaced by "ControlXml".
            builder.addParameter(getCategory() == null ? "ControlXml" : getCategory(), true); //$NON-NLS-1$
            builder.addParameter(new Integer(getMinselected()).toString(), false);
            builder.append(");\n"); //$NON-NLS-1$

            builder.append(getControlid());
            // The control is attached to the document body right after it is constructed.
            builder.append(".appendElementTo(document.body);\n"); //$NON-NLS-1$
            builder.endScript();
        } catch (Exception e) { throw new JspTagException(e.getLocalizedMessage());}
    }
}
