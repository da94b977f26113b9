/*
 * Renders a JSP table tag as client-side script. The start tag opens a script block, stores an XSL
 * stylesheet read from the web root in a JavaScript string variable, and builds a ControlHtmlTable
 * control named after the table id. The end tag appends the control's init call and closes the
 * script. Between the two, addTableContent collects ContentHandler objects and getBuilder exposes
 * a builder that writes to the same output; both are created in the start tag.
 */
package com.callazo.green.web.jsp.tags.table;

import com.callazo.green.common.CJIO;
import com.callazo.green.common.FileHelper;
import com.callazo.green.core.main.CoreProduct;
import com.callazo.green.web.coreaccess.PrimitiveBinder;
import com.callazo.green.web.jsp.controls.JavaScriptCodeBuilder;
import com.callazo.green.web.jsp.tags.BaseTagHelper;
import com.callazo.green.web.jsp.tags.BodyTagBase;
import com.callazo.green.web.jsp.tags.TagParentalInterface;
import com.callazo.green.web.trees.ContentHandler;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.PageContext;

public class TagTable extends BodyTagBase implements TagParentalInterface
{
	String tableid;
	String realmid;
	String select;
	String type;
	List content;
	JavaScriptCodeBuilder builder;
	/**
	 * Passed to BaseTagHelper.initBaseParamNames once, when the class loads. Each constructor
	 * gives the tag helper a value array of the same length.
	 */
	private static String[] paramNames = new String[9];

	static
	{
		BaseTagHelper.initBaseParamNames(paramNames);
	}
	StringWriter tableContentUIHandlers;



	public TagTable()
	{
		tagHelper.setParameterValueArray(new String[paramNames.length]);
	}
	public TagTable(PageContext pageContext)
	{
		this.pageContext = pageContext;
		tagHelper.setParameterValueArray(new String[paramNames.length]);
	}

	public String getTableid()
	{
		return tableid;
	}

	public void setTableid(String tableid)
	{
		this.tableid = tableid;
	}

	public String getType()
	{
		return type;
	}

	public void setType(String type)
	{
		this.type = type;
	}

	public String getRealmid()
	{
		return realmid;
	}

	public void setRealmid(String realmid)
	{
		this.realmid = realmid;
	}

	public String getSelect()
	{
		return select;
	}

	public void setSelect(String select)
	{
		this.select = select;
	}

	public List getContentHandlers()
	{
		return content;
	}

	/**
	 * The content list is only non-null between doStartTag_lvl5 and doEndTag_lvl5, so this call
	 * works only while the tag is open.
	 */
	public void addTableContent(ContentHandler ch)
	{
		content.add(ch);
	}


	public JavaScriptCodeBuilder getBuilder()
	{
		return builder;
	}

	public void setBuilder(JavaScriptCodeBuilder builder)
	{
		this.builder = builder;
	}


	protected void doRelease()
	{
		tagHelper = null;
	}


	protected void doStartTag_lvl5(Writer out) throws JspTagException
	{

		// Both the builder and the content list are recreated on each start tag, so nothing from
		// an earlier start/end cycle of this instance carries over.
		builder = new JavaScriptCodeBuilder(out);
		content = new ArrayList();

		// A second builder on the same writer emits the opening script and builds the control. The
		// script opened here is closed later by builder.endScript in doEndTag_lvl5.
		JavaScriptCodeBuilder table = new JavaScriptCodeBuilder(out);
		table.beginScript();
		// The stylesheet text is escaped by CJIO.js and stored in a variable named after the table
		// id; for example, id "grid" gives "var grid_xsl = ...". The control receives that
		// variable name with the false flag rather than the text itself.
		table.append("var " + getTableid() + "_xsl = \"" + CJIO.js(getXmlFromFile()) + "\";");
		table.beginControl(getTableid(), "ControlHtmlTable");
		table.addParameterNoComma(getTableid(), true);
		table.addParameter(getPrimid(), true);
		table.addParameter(getTableid() + "_xsl", false);
		table.endControl(getTableid());
		table.append("\n");

		// Only the exact value "multi" enables multi-select; null or any other value leaves the
		// setting alone.
		if("multi".equals(getSelect()))
			table.append(getTableid() + ".setMultiSelect(true);\n");
	}

	/**
	 * Reads the whole stylesheet into memory and decodes it with the platform default charset
	 * through ByteArrayOutputStream.toString(). An IOException yields null, and the finally block
	 * closes the stream either way.
	 */
	private String getXmlFromFile()
	{
		File file = new File(CoreProduct.getWebrootDir(), "_common/lvl5/cjx/tablexform.xsl");

		BufferedInputStream in = null;
		try
		{
			in = new BufferedInputStream(new FileInputStream(file));
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			FileHelper.streamCopy(in, out);
			return out.toString();
		}
		catch (IOException e)
		{
			return null;
		}
		finally
		{
			FileHelper.closeQuiet(in);
		}
	}


	protected void doAfterBody_lvl5(Writer out) throws JspTagException
	{

	}


	/**
	 * Relies on doStartTag_lvl5 having created builder and content. The init call is written last,
	 * after the control is built and after anything added through the builder in between.
	 */
	protected void doEndTag_lvl5(Writer out, PrimitiveBinder primBinder) throws JspTagException
	{
		builder.append(getTableid() + ".init();\n");

		builder.endScript();

		cleanup();

	}

	private void cleanup()
	{
		content = null;
	}


}
