/*
 * Implements a JSP body tag that turns its body text into an XML template, builds a data source
 * around it, registers that data source with the primitive binder and writes JavaScript that
 * describes it. Attributes are kept in the tag helper's indexed parameter array. All output
 * happens in doEndTag_lvl5, in this order: read and clear the body, build the template, create the
 * data source from a configurable class, attach an optional pre/post handler, register an
 * association, apply read-only, then emit any stored query parameters as a JavaScript array.
 * Failures are written into the page as script errors and are not thrown.
 */
package com.callazo.green.web.jsp.tags;

import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJPrimitiveRegistrationException;
import com.callazo.green.web.cjx.AbstractDataSource;
import com.callazo.green.web.cjx.AbstractDatasourcePrePostHandler;
import com.callazo.green.web.cjx.data.QueryParameter;
import com.callazo.green.web.cjx.data.QueryParameters;
import com.callazo.green.web.cjx.xml.XmlTemplate;
import com.callazo.green.web.coreaccess.Association;
import com.callazo.green.web.coreaccess.PrimitiveBinder;
import com.callazo.green.web.jsp.controls.JavaScriptCodeBuilder;

import java.io.IOException;
import java.io.Writer;

import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.PageContext;

/**
 * The tag implementation for the &lt;controlj:xml&gt; tag.
 *
 */
public class TagXml extends BodyTagBase
{
    /**
     * Query parameters are read from the user session under this prefix plus the queryname
     * attribute. For example, queryname "q1" reads the key "QUERY_PARAMETER_q1".
     */
    public static final String QUERY_KEY_PREFIX = "QUERY_PARAMETER_";

    /**
     * These are slot indices into the tag helper's parameter arrays for this tag's own attributes.
     * paramNames has 14 slots, so 13 is the highest index that fits.
     */
    protected static final int XML_URL = 9;
    protected static final int DATASOURCEID = 10;
    protected static final int DATASOURCECLASS = 11;
    protected static final int QUERYNAME = 12;
    protected static final int PREPOSTCLASS = 13;

    String handlerString;

    /**
     * Each constructor sizes the helper's value array to this length, so names and values line up
     * index for index.
     */
    private static String[] paramNames = new String[14];

    static
    {
        // The base tag's names are filled in first. The slots this tag adds are then set to empty
        // names.
        BaseTagHelper.initBaseParamNames(paramNames);
        paramNames[XML_URL] = "";
        paramNames[DATASOURCEID] = "";
        paramNames[DATASOURCECLASS] = "";
        paramNames[QUERYNAME] = "";
        paramNames[PREPOSTCLASS] = "";
    }

        /**
         * This class is used when the datasourceclass attribute is null or empty.
         */
        private static String defaultDatasourceClass = "com.callazo.green.web.cjx.CoreDatasource";

    public TagXml()
    {
        tagHelper.setParameterValueArray(new String[paramNames.length]);
    }

    public TagXml(PageContext pageContext) 
    {
        this.pageContext = pageContext;
        tagHelper.setParameterValueArray(new String[paramNames.length]);
    }

    public void setXmlurl(String value) {tagHelper.setParameter(XML_URL, value);}
    public void setDatasourceid(String value) {tagHelper.setParameter(DATASOURCEID, value);}
    public void setDatasourceclass(String value) {tagHelper.setParameter(DATASOURCECLASS, value);}
    public void setQueryname(String value) {tagHelper.setParameter(QUERYNAME, value);}
    public void setPrepostclass(String value) {tagHelper.setParameter(PREPOSTCLASS, value);}

    public String getXmlurl() {return tagHelper.getParameter(XML_URL);}
    public String getDatasourceid() {return tagHelper.getParameter(DATASOURCEID);}
    /**
     * This getter has a side effect. On the first empty read it stores the default class, so later
     * reads return that stored value.
     */
    public String getDatasourceclass() {
    	if (tagHelper.getParameter(DATASOURCECLASS) == null ||
    		tagHelper.getParameter(DATASOURCECLASS).length() == 0) {
    		// If an explicit data source class is not given, use the default data source class
    		setDatasourceclass(defaultDatasourceClass);
    	}
    	return tagHelper.getParameter(DATASOURCECLASS);
    }
    public String getPrepostclass() {return tagHelper.getParameter(PREPOSTCLASS);}
    public String getQueryname() {return tagHelper.getParameter(QUERYNAME);}

    protected void doRelease()
    {
        // Every getter and setter goes through tagHelper, so none of them can run on this instance
        // after release.
        tagHelper = null;
        handlerString = null;
    }

    /**
     * Nothing is written at the start tag, because the body must be complete before the template
     * is built.
     */
    protected void doStartTag_lvl5(Writer out) throws JspTagException
    {
    }

    protected void doAfterBody_lvl5(Writer out) throws JspTagException
    {
        // not used
    }

    /**
     * This returns the string that is the xml definition whose structure is
     * defined by the content of the bodycontent.
     * @return the xml definition
     * @throws IOException
     */
    private String getXmlValueTemplateDefinition() throws IOException {
        String dataFormat = null;

        // this is the template definition for the ValueTemplate.
        if (bodyContent != null && bodyContent.getString() != null) {
        	// The body is captured before it is cleared below.
        	dataFormat = bodyContent.getString();

        	// Clear this bodyContent to make sure the ValueTemplate code doesn't get generated.
        	bodyContent.clear();
        }
    	// if there is no body content for the <controlj:xml> tag, that is OK because
        // the data format is defined by an external xml file (using the 'xmlurl' attribute).
    	if ((dataFormat == null) || dataFormat.equals("")) {
    		 // An empty or missing body becomes a bare root element, so XmlTemplate always
    		 // receives one element.
    		 dataFormat = "<DATA></DATA>"; // this will have no substitutions
    	}
    	return dataFormat;
    }
    
    protected void doEndTag_lvl5(Writer out, PrimitiveBinder primBinder) throws JspTagException
    {
        JavaScriptCodeBuilder builder = new JavaScriptCodeBuilder(out);

        try
        {        	
        	// Reading the template also clears the body content, so the raw template text is not
        	// echoed into the page.
        	String dataFormat = getXmlValueTemplateDefinition();
            
            builder.beginScript();

            XmlTemplate dataStructure = new XmlTemplate(dataFormat);
            dataStructure.setPrimId (getDatasourceid());
        	// getDatasourceclass falls back to the default class when no class was given.
        	AbstractDataSource dataSource = AbstractDataSource.createAbstractDataSource(getDatasourceclass(), dataStructure, primBinder);

        	// A pre/post handler is created and attached only when the prepostclass attribute is
        	// set.
        	if (getPrepostclass() != null) {
        		AbstractDatasourcePrePostHandler prePostHandler = AbstractDataSource.createAbstractPrePostHandler(getPrepostclass(), primBinder);
        		dataSource.setPrePostHandler(prePostHandler);
        	}
        	dataSource.setXmlUrl(getXmlurl());
        	dataSource.setDatasourceId(getDatasourceid());

        	Association primAssociation = null;
        	// When primname is non-empty, the data source is registered as a named primitive under
        	// the block. Otherwise it is registered as a cjx association keyed by the datasource
        	// id.
        	if ((getPrimname() != null) && getPrimname().length() > 0) {
        		primAssociation = tagHelper.registerNewPrimitive(primBinder, getBlockname(), getPrimname(), getDatasourceid(), dataSource);
        	} else {
        		primAssociation = tagHelper.registerCjxAssociation(primBinder, getDatasourceid(), dataSource);
       		}

           	// Booleans default to 'true'.
        	if ((getEditable() != null) && (!getEditable().equals("true"))) {
        		// The comparison is case-sensitive. A missing editable attribute leaves the
        		// association writable, while "false" or "True" both make it read-only.
        		primAssociation.setReadOnly();
        	}

            builder.appendPrimitiveXml(primAssociation, dataSource);

            // When queryname is set, the variable is always declared. The array is filled only
            // when the session holds parameters, so "q" with two parameters yields q[0].name,
            // q[0].value, q[1].name and q[1].value.
            if (getQueryname() != null)
            {
                QueryParameters query = (QueryParameters) getUserSession().get(QUERY_KEY_PREFIX + getQueryname());
                builder.append("var "+getQueryname()+";\n");
                if (query != null)
                {
                    builder.append(getQueryname() + " = new Array();\n");
                    QueryParameter[] parameters = query.getAllParameters();
                    for (int i=0; i<parameters.length; i++)
                    {
                        QueryParameter parameter = parameters[i];
                        builder.append(getQueryname() + "[" + i + "] = new Object();\n");
                        builder.append(getQueryname() + "[" + i + "].name = '" + CJIO.js(parameter.getName()) + "';\n");
                        // The value goes through CJIO.js twice, while the name goes through it
                        // once.
                        builder.append(getQueryname() + "[" + i + "].value = '" + CJIO.js(CJIO.js(parameter.getValue())) + "';\n");
                    }
                }
            }
        }
        catch (CJPrimitiveRegistrationException e)
        {
            // Registration errors are turned into message text by error number and parameters
            // before being shown.
            builder.invalidValueError(tagHelper.getErrorMsgText(e.getErrorNumber(), e.getErrorMessageParameters()));
        }
        catch (Exception e) { builder.invalidValueError(e.getLocalizedMessage());}
        // This runs after both catch blocks, so the script block is closed even when an exception
        // was caught.
        builder.endScript();
    }

}
