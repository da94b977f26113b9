/*
 * Turns a streamed XML query result into a rendered report by acting as a SAX handler.
 * startDocument reads the meta-info trees to find the nesting depth, then lays out the page header
 * and opens the data table with its column headers. startElement and endElement look up a handler
 * by tag name; the handlers rebuild each record as a JDOM tree on parentStack, guided by the
 * shared listDepth counter. When a record directly inside the outermost list closes, it is passed
 * to the subclass's formatLineItem. endDocument adds a no-data row if nothing was seen,
 * post-processes lineItemCache, reads the max-count marker and closes the table, footer and
 * renderer, in that order.
 */
package com.callazo.green.web.reports.enhancedreporting.formatter;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJDateContent;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJTimeContent;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.DateFormatter;
import com.callazo.green.common.PropertyResource;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.report.layout.DatasourceLayout;
import com.callazo.green.report.layout.FormatType;
import com.callazo.green.report.layout.ReportColumn;
import com.callazo.green.report.layout.ReportLayoutDefinition;
import com.callazo.green.report.layout.attributes.ReportAttributes;
import com.callazo.green.web.InvalidLocationException;
import com.callazo.green.web.coreaccess.formatters.TimeFormatter;
import com.callazo.green.web.reports.enhancedreporting.ReportContext;
import com.callazo.green.web.reports.enhancedreporting.formatter.field.AbstractTypeFormatter;
import com.callazo.green.web.reports.enhancedreporting.formatter.field.TypeFormatterManager;
import com.callazo.green.web.reports.enhancedreporting.formatter.header.HeaderFormatterFactory;
import com.callazo.green.web.reports.enhancedreporting.renderer.BorderlessCellAttributes;
import com.callazo.green.web.reports.enhancedreporting.renderer.DefaultTableAttributes;
import com.callazo.green.web.reports.enhancedreporting.renderer.Renderer;
import com.callazo.green.web.reports.enhancedreporting.util.ColumnWidthContainer;
import com.callazo.green.web.reports.enhancedreporting.util.ColumnWidthMetric;
import com.callazo.green.web.reports.enhancedreporting.xhtml.XhtmlColumnCalculator;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Stack;

import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.Text;
import org.jdom.xpath.XPath;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Subclasses supply formatLineItem and, to be created by getInstance, a public constructor taking
 * a single ReportContext.
 */
public abstract class Formatter extends DefaultHandler

{
    private static final CJTrace trace = new CJTrace(Formatter.class);

    /**
     * Source of the layout, locale, meta-info document and locations used throughout.
     */
    protected ReportContext reportContext = null;

    /**
     * Receives every table, row, cell, paragraph and script call this class makes.
     */
    protected Renderer renderer = null;

    protected ReportLayoutDefinition reportLayout = null;

    protected DatasourceLayout rootDatasourceLayout = null;

    /**
     * Tag name of the root data source, registered in resultTagMap so its elements are handled as
     * records; it stays null when the context has no layout definition.
     */
    protected String reportDataSourceName;

    /**
     * Advanced after each top-level record is handed to formatLineItem, so subclasses can read the
     * zero-based index of the row being formatted.
     */
    protected int currentRow = 0;

    /**
     * Bundle "main" for the context locale; gives the Location, Run_Date, Filters, report_no_data
     * and max_count_limit texts.
     */
    protected PropertyResource langResource;

    /**
     * Bundle "ReportSizes", looked up for the three report header column widths.
     */
    protected PropertyResource columnWidthResource;

    /**
     * The constructor replaces this with a manager built from the context it is given.
     */
    protected TypeFormatterManager formatterManger = new TypeFormatterManager(getReportContext());

    /**
     * Read from the max-depth attribute of the tree chosen in resolveStandardLocations; it widens
     * the data table and the first header cell for nested-tree layouts.
     */
    private int maxDepth = 0;

    /**
     * Column count of the data table as set in setupReport; the no-data row spans this many
     * columns.
     */
    private int physicalColumns = 0;

    /**
     * JDOM elements under construction; the top element receives text from characters() and each
     * finished child element.
     */
    private Stack parentStack = new Stack();

    /**
     * Maps a tag's qualified name to its handler; tags with no entry are ignored by startElement
     * and endElement.
     */
    private HashMap resultTagMap = new HashMap();

    /**
     * Nothing in this class adds to it; whatever subclasses put here is passed in order to
     * formatPostProcessLineItem by postProcessItemCache.
     */
    protected ArrayList lineItemCache = new ArrayList();

    /**
     * Set to true when post-processing of the cache begins and not reset here.
     */
    protected boolean inTearDown = false;

    /**
     * Becomes true only after startDocument finishes without error; reportProgress emits nothing
     * before that.
     */
    private boolean inDocument = false;

    // when this flag is set to true, all the records will be rendered as a single record regardless of the hierarchy.
    protected boolean flatten;

    /**
     * A one-character string holding the non-breaking space U+00A0.
     */
    protected final static String NBSP = new String(new char[] {'\u00A0'});

	//Tags supported in the result
    protected abstract class ResultTagHandler
    {

        /**
         * Called with the tag's qualified name and its SAX attributes when the tag opens.
         */
        protected abstract void startTag(String tagName, Attributes atts)
                throws CJException;

        /**
         * Called when the same tag closes; it has no arguments, so the handler relies on listDepth
         * and parentStack alone.
         */
        protected abstract void endTag()
                throws CJException;

    }

    /**
     * Number of list-type tags currently open. At 0 nothing is being built; at 1 the parser is
     * inside the outermost list, where a closing record is a complete line item.
     */
    private int listDepth = 0;

    /**
     * Counts recognised start tags seen while listDepth is above 0.
     */
    private int resultDataTagCount = 0;

    /**
     * Handles list containers. The outermost list pushes no element, while nested ones do; for
     * example, result-list moves depth from 0 to 1 with nothing pushed, and a list inside a record
     * is pushed and moves depth from 1 to 2.
     */
    private class ListTagHandler extends ResultTagHandler
    {

        protected void startTag(String tagName, Attributes atts)
                throws CJException
        {
            // The test runs before the increment, so the outermost list, opened at depth 0, builds
            // no element.
            if (listDepth > 0)
            {
                parentStack.push(setAttributes(new Element(tagName), atts));
            }
            listDepth++;
        }

        protected void endTag()
                throws CJException
        {

            // Decrementing first makes the test below reflect the depth outside this tag; closing
            // the outermost list brings it to 0, and nothing is popped because nothing was pushed
            // for it.
            listDepth--;

            // A nested list is finished, so it is moved from the stack into the element that
            // encloses it, which is then on top.
            if (listDepth > 0)
            {
                // we are collapsing down to the child level
                Element childElement = (Element) parentStack.pop();

                // This should never be null!!!
                Element parentElement = (Element) parentStack.peek();
                parentElement.addContent(childElement);
            }
        }

    }

    /**
     * This handler deals with list-item tags, which may or may not be detail
     * data set tags. Items at the top list level are formatted as line items;
     * items nested deeper are attached to their parent element.
     */
    private class ListItemTagHandler extends ResultTagHandler
    {

        /**
         * Records and record-like tags are only built when inside some list; outside one they are
         * skipped.
         */
        protected void startTag(String tagName, Attributes atts)
        {
            if (listDepth > 0)
            {
                parentStack.push(setAttributes(new Element(tagName), atts));
            }
        }

        protected void endTag()
                throws CJException
        {
            if (listDepth > 0)
            {
                // The size check gives null rather than an exception when the stack is empty.
                Element resultElement = (Element) (parentStack.size() == 0 ? null
                        : parentStack.pop());

                // At depth 1 the record sits directly in the outermost list, so its finished tree
                // is formatted as a line item with cache position 0 and the row counter advances;
                // the boolean that formatLineItem returns is not used here. Deeper records become
                // children of the enclosing element.
                if (listDepth == 1)
                {
                    formatLineItem(resultElement, rootDatasourceLayout, 0);
                    currentRow++;
                } else if (listDepth > 1)
                {
                    // This should never be null!!!
                    Element parentElement = (Element) parentStack.peek();
                    parentElement.addContent(resultElement);
                }
            }
        }

    }

    /**
     * Handles scalar values such as strings, numbers and dates: the element is pushed so
     * characters() can fill in its text, then attached to its parent when it closes.
     */
    private class FieldItemTagHandler extends ResultTagHandler
    {

        protected void startTag(String tagName, Attributes atts)
        {
            if (listDepth > 0)
            {
                parentStack.push(setAttributes(new Element(tagName), atts));
            }
        }

        protected void endTag()
        {

            if (listDepth > 0)
            {
                // The element on top is the one just finished because every nested start pushed
                // and every nested end popped.
                Element childElement = (Element) parentStack.pop();

                // This should never be null!!!
                Element parentElement = (Element) parentStack.peek();
                parentElement.addContent(childElement);
            }
        }

    }

    /**
     * With no layout definition an EchoFormatter is returned; otherwise the layout names the
     * formatter class to build.
     */
    public static Formatter getInstance(ReportContext ctx)
            throws CJException, NoSuchMethodException
    {
        if (ctx.getLayoutDefinition() == null)
            return new EchoFormatter(ctx);

        String className = (ctx.getLayoutDefinition()).getFormatterClass();
        return getInstance(className, ctx);
    }

    public static Formatter getInstance(String className, ReportContext ctx)
            throws NoSuchMethodException, CJException
    {
        try
        {
            // The class must have a public constructor taking one ReportContext; if none exists,
            // getConstructor throws NoSuchMethodException, which is passed on to the caller as
            // declared.
            Class formatterClass = Class.forName(className);
            Class[] ctorArgs =
                {ReportContext.class};
            Constructor ct = formatterClass.getConstructor(ctorArgs);

            Object[] arglist = new Object[1];

            arglist[0] = ctx;

            // Exceptions from loading, access or the constructor itself are turned into
            // CJException messages that name the class.
            return (Formatter) ct.newInstance(arglist);

        } catch (java.lang.ClassNotFoundException e)
        {
            throw new CJException("Can't find class " + className
                    + " to instantiate");
        } catch (java.lang.InstantiationException e)
        {
            throw new CJException("Can't instantiate class " + className
                    + " to instantiate");
        } catch (java.lang.IllegalAccessException e)
        {
            throw new CJException("Can't access class " + className
                    + " to instantiate");
        } catch (InvocationTargetException e)
        {
            throw new CJException(
                    "Can't find constructor with expected signature (ReportContext) class "
                            + className + " to instantiate");
        }
    }

    /**
     * Layout fields are read before the tag map is filled so that reportDataSourceName is known
     * when its record handler is registered.
     */
    protected Formatter(ReportContext reportContext)
    {
        this.reportContext = reportContext;
        this.formatterManger = new TypeFormatterManager(reportContext);
        this.renderer = new Renderer(reportContext);

        reportLayout = reportContext.getLayoutDefinition();

        ReportLayoutDefinition layoutDef = reportContext.getLayoutDefinition();        
        if (null != layoutDef)
        {        
            // The root data source supplies the record tag name; both bundles are created only
            // when a layout exists.
            rootDatasourceLayout = layoutDef.getRootLevelDatasource();
            reportDataSourceName = rootDatasourceLayout.getDatasourceSchemaRef();
    
            Locale locale = this.reportContext.getLocale();
            langResource = new PropertyResource(locale, "main");
            columnWidthResource = new PropertyResource(locale, "ReportSizes");
        }

        // List containers get ListTagHandler, records and record-like blocks get
        // ListItemTagHandler, and scalar value tags get FieldItemTagHandler.
        resultTagMap.put("result-list", new ListTagHandler());
        // The root data source's own tag is what marks one top-level record, which formatLineItem
        // receives.
        resultTagMap.put(reportDataSourceName, new ListItemTagHandler());
        resultTagMap.put("date", new FieldItemTagHandler());
        resultTagMap.put("string", new FieldItemTagHandler());
        resultTagMap.put("string-list", new FieldItemTagHandler());
        resultTagMap.put("eval", new FieldItemTagHandler());
        resultTagMap.put("timeofday", new FieldItemTagHandler());
        resultTagMap.put("enum", new FieldItemTagHandler());
        resultTagMap.put("float", new FieldItemTagHandler());
        resultTagMap.put("real", new FieldItemTagHandler());
        resultTagMap.put("microblock", new ListItemTagHandler());

        resultTagMap.put("microblock", new ListItemTagHandler());
        resultTagMap.put("gql-expression", new ListItemTagHandler());
        resultTagMap.put("trend-sample", new ListItemTagHandler());
        resultTagMap.put("trend-calculation", new ListItemTagHandler());
        resultTagMap.put("boolean", new FieldItemTagHandler());
        resultTagMap.put("int", new FieldItemTagHandler());
        resultTagMap.put("hexint", new FieldItemTagHandler());

        resultTagMap.put("list", new ListTagHandler());
        resultTagMap.put("list-item", new ListItemTagHandler());

        // Sampled value tag
        resultTagMap.put("sample", new ListTagHandler());
        resultTagMap.put("datetime", new FieldItemTagHandler());

        resultTagMap.put("effective-schedule", new ListItemTagHandler());
        resultTagMap.put("popup-to-list", new ListTagHandler());

        resultTagMap.put("snmp-service-list", new ListTagHandler());

        resultTagMap.put("location", new FieldItemTagHandler());

        // Read from the layout's flatten_row parameter: an unreadable boolean is traced and leaves
        // false, and a missing child is ignored; setFlatten can change it afterwards.
        flatten = false; // default
        
        if (reportLayout != null && reportLayout.getParamNode() != null && reportLayout.getParamNode().hasChild("flatten_row"))
        {
            try
            {
                flatten = reportLayout.getParamNode().getChild("flatten_row").asBoolean().getValue();
            }
            catch (CJDataValueException e)
            {
                trace.error("Unexpected value in boolean", e);
            }
            catch (CoreNotFoundException e)
            {
                // safe to ignore
            }
        }
    }

    /**
     * Sets whether the data should be rendered flattened.
     * @param flatten
     */
    public void setFlatten(boolean flatten) {
    	// setupReport and setHeaderColspan read this flag, so it must be set before startDocument
    	// for the table width and header spans to agree.
    	this.flatten = flatten;
    }

    /**
     * Returns the report input context that is wrapping this report formatter.
     *
     * @return The ReportContext input that created this formatter
     */
    public ReportContext getReportContext()
    {
        return reportContext;
    }

    /**
     * Sets a single ContentHandler that will be used instead of an output
     * stream.
     *
     * @param handler Output Handler
     */
    public void setDocumentHandler(ContentHandler handler)
    {
        // Output goes through the renderer, so this just passes the handler on to it.
        renderer.setHandler(handler);
    }

    /**
     * Sets a list of handlers to use for output document rendering
     *
     * @param handlerList List of handlers
     */
    public void setDocumentHandlerList(List handlerList)
    {
        renderer.setHandlerList(handlerList);
    }

    /**
     * Reports the nesting depth of the input parameter, as given by its
     * "max-depth" attribute.
     *
     * @param startDepthNode
     *                  node to evaluate depth for
     * @return integer depth for this node
     */
    protected int treeDepth(Element startDepthNode)
    {
        // getAttributeValue gives null when the attribute is absent, and Integer.parseInt then
        // throws NumberFormatException.
        return Integer.parseInt(startDepthNode.getAttributeValue("max-depth"));
    }

    /**
     * Lays out a borderless three-column frame table: a centred title row spanning all columns, a
     * row with the location label, the locations and the run date, and, when filters apply, a row
     * holding a nested table of them.
     */
    protected void layoutReportHeader(String pageWidth)
            throws CJException
    {
        ReportAttributes tableAttributes = new DefaultTableAttributes();

        // Layout Frame Table on Page
        tableAttributes.setColumns(3);
        tableAttributes.setId("rootTable");
        tableAttributes.setBorderWidth(0);
        tableAttributes.setTableLayout("fixed");

        // Set the Left and Right Margins from Layout Parameters
        tableAttributes.setMarginStyle(3, reportLayout.getLeftMargin() + "in");
        tableAttributes.setMarginStyle(4, reportLayout.getRightMargin() + "in");

        // The three header widths come from the ReportSizes bundle; the calculator converts them
        // to absolute widths for the columns and to a sum used as the table width.
        XhtmlColumnCalculator columnCalculator =
            XhtmlColumnCalculator.getColumnCalculator(pageWidth,
                                                      new ColumnWidthMetric[] { new ColumnWidthMetric(columnWidthResource.lookup("report_header_location_tag"),""),
                                                                                new ColumnWidthMetric(columnWidthResource.lookup("report_header_path"),""),
                                                                                new ColumnWidthMetric(columnWidthResource.lookup("report_header_run_date"),"") });
        ColumnWidthMetric[] absoluteHeaderWidths =
            columnCalculator.getAbsoluteHeaderWidths();

        tableAttributes.setWidthStyle(columnCalculator.getHeaderWidthSum() +
                                      "in");
        renderer.openTable(tableAttributes, absoluteHeaderWidths);

        ReportAttributes headerCellAttributes =
            new BorderlessCellAttributes();
        headerCellAttributes.setColspan(3);
        headerCellAttributes.setHorizontalAlignment("center");
        headerCellAttributes.setVerticalAlignment("bottom");

        renderer.openRow();
        renderer.openCell(headerCellAttributes);

        // The title cell spans all three columns.
        renderer.addParagraph(titleTextFont, reportLayout.getReportHeader());

        renderer.closeCell();
        renderer.closeRow();

        // The same attributes object is reused for the cells that follow, so the span goes back to
        // 1 here.
        headerCellAttributes.setColspan(1);

        // Layout Location
        renderer.openRow();
        headerCellAttributes.setHorizontalAlignment("left");
        headerCellAttributes.setVerticalAlignment("top");
        renderer.openCell(headerCellAttributes);
        renderer.addParagraph(headerInfoFont, langResource.lookup("Location") + ": ");
        renderer.closeCell();
        renderer.openCell(headerCellAttributes);
        renderer.addParagraph(headerInfoFont,
                                       reportContext.getLocationsAsString());
        renderer.closeCell();

        // Layout Report Run Date, following the user's preferences and
        // displayed in the locale of the user.
        headerCellAttributes.setHorizontalAlignment("right");
        headerCellAttributes.setColspan(1);
        renderer.openCell(headerCellAttributes);

        // The run date and time are the current moment, taken from a calendar in the operator's
        // locale.
        Locale locale = getReportContext().getOperator().getUserLocale();
        Calendar cal = new GregorianCalendar(locale);
        CJDateContent date = CJDateContent.fromCalendar(cal);
        CJTimeContent time = CJTimeContent.fromCalendar(cal);

		// determine user preferences for report date/time formatting
		int timeFormat = 1;
		// Preference value 1 is kept for both date and time when the session lookup throws
		// InvalidLocationException.
		int dateFormat = 1;
		try {
			timeFormat = reportContext.getTreeLocationNode()
					.getSession().getUserSession().getTimeFormat();
			dateFormat = reportContext.getTreeLocationNode()
					.getSession().getUserSession().getDateFormat();
		} catch (InvalidLocationException e) {
			// safe to ignore, just means we failed to find preference.
			// so we assume the default.
		}

		// The date uses the user's date and time preferences; the time formatter receives true as
		// its third argument only when the time preference is 1.
		DateFormatter dateFormatter = new DateFormatter(locale, dateFormat, timeFormat);
		String dateFormattedForLocale = dateFormatter.toDisplayString(date);

		TimeFormatter timeFormatter = new TimeFormatter();
		timeFormatter.setDisplayFormat(7,
				locale, timeFormat == 1);
		String timeFormattedForLocale = timeFormatter
				.toDisplayString(time);
		
        // Produces "<Run_Date label>: <date> <time>" in the right-hand cell.
        StringBuffer buf = new StringBuffer();
        buf.append(langResource.lookup("Run_Date"));
        buf.append(": ");
        buf.append(dateFormattedForLocale);
        buf.append(" ");
        buf.append(timeFormattedForLocale);
        renderer.addParagraph(headerInfoFont,buf.toString());
        renderer.closeCell();
        renderer.closeRow();

        List restrictions =
            reportContext.getReportQueryRestrictions();
        // A filter row appears when there are query restrictions or when the layout filters by
        // equipment mask; with neither, the header ends after the run date row.
        if (!restrictions.isEmpty() || reportLayout.getFilterByCp())
        {
            renderer.openRow();
            headerCellAttributes.setHorizontalAlignment("left");
            renderer.openCell(headerCellAttributes);
            renderer.addParagraph(headerInfoFont, langResource.lookup("Filters") + ": ");
            renderer.closeCell();

            // A span of 2 lets the nested filter table cover the location and run date columns.
            headerCellAttributes.setColspan(2);
            renderer.openCell(headerCellAttributes);
            // One-column nested table with a single width metric of "1" and "*"; each filter
            // becomes one row of it.
            renderer.openTable(new DefaultTableAttributes(),
                                        new ColumnWidthMetric[] { new ColumnWidthMetric("1",
                                                                                        "*") });

            if (!restrictions.isEmpty())
            {
                Iterator it = restrictions.iterator();
                while (it.hasNext())
                {
                    // Inside the nested table each filter cell spans just its one column.
                    headerCellAttributes.setColspan(1);
                    renderer.openRow();
                    renderer.openCell(headerCellAttributes);
                    renderer.addParagraph(headerInfoFont, (String) it.next());
                    renderer.closeCell();
                    renderer.closeRow();
                }
            }
            // Add the selection mask if present.
            if (reportLayout.getFilterByCp())
            {
                headerCellAttributes.setColspan(1);
                renderer.openRow();
                renderer.openCell(headerCellAttributes);
                renderer.addParagraph(headerInfoFont,
                                           langResource.lookup(
                                    "Equipment_Filter") + ": "
                                           + reportLayout.getCpWildcardMask());
                renderer.closeCell();
                renderer.closeRow();
            }
            // Closes the nested table, then its enclosing cell and row; the frame table is closed
            // after the if block.
            renderer.closeTable();
            renderer.closeCell();
            renderer.closeRow();

        }
        renderer.closeTable();
    }

    /**
     * Layout a report footer
     */
    protected void layoutReportFooter(String pageWidth)
            throws CJException
    {
        // The footer only appears when the result was cut off by the maximum count; otherwise
        // nothing is rendered.
        if (reportContext.isLimitedByMaxCount())
        {
            ReportAttributes footerTableAttributes = new DefaultTableAttributes();

            // Layout Frame Table on Page
            footerTableAttributes.setColumns(1);
            footerTableAttributes.setId("rootFooterTable");
            footerTableAttributes.setBorderWidth(0);
            // Set the Left and right Margins from Layout Parameters
            footerTableAttributes.setMarginStyle(3, reportLayout.getLeftMargin() + "in");
            footerTableAttributes.setMarginStyle(4, reportLayout.getRightMargin() + "in");

            // One column whose width is the usable page width in inches.
            renderer.openTable(
                    footerTableAttributes,
                    new ColumnWidthMetric[] { new ColumnWidthMetric(pageWidth,
                                                                    "in") });

            ReportAttributes footerCellAttributes = new BorderlessCellAttributes();
            footerCellAttributes.setColspan(1);
            renderer.openRow();
            footerCellAttributes.setHorizontalAlignment("center");
            renderer.openCell(footerCellAttributes);
            // Built from headerInfoFont with red set as the font colour on the new object.
            ReportAttributes footerFont = new ReportAttributes(headerInfoFont);
            footerFont.setFontColor("#FF0000");
            // The max_count_limit text is filled in with the count that was applied.
            renderer.addParagraph(footerFont,
                  langResource.lookup("max_count_limit",
                                      new Object[] {
                                          String.valueOf(
                                              reportContext.getMaxCountUsed()) }) );
            renderer.closeCell();
            renderer.closeRow();
            renderer.closeTable();

        }
    }

    /**
     * Returns the usable horizontal width in inches. For example, width "8.5" with margins "0.5"
     * and "0.5" gives "7.5"; in landscape the page height, say "11", is used instead, giving
     * "10.0".
     */
    private String getPageWidth()
    {
        String pageWidth = reportLayout.getPageWidth();
        String orientation = reportLayout.getPageOrientation();
        if ( (orientation != null) &&
             (orientation.equalsIgnoreCase("landscape")))
        {
            pageWidth = reportLayout.getPageheight();
        }

        // subtract the page margins to get the horizontal space
        try
        {
            // If any value fails to parse as a float, the page width string is returned without
            // the margins subtracted.
            float width =
                Float.parseFloat(pageWidth) -
                (Float.parseFloat(reportLayout.getLeftMargin()) +
                 Float.parseFloat(reportLayout.getRightMargin()));
            pageWidth = String.valueOf(width);
        }
        catch (NumberFormatException ex)
        {
            // Should not happen
        }

        return pageWidth;
    }

    /**
     * Starts the renderer, draws the page header, then opens the data table and writes its column
     * headers; the table stays open for line items until teardownReport closes it.
     */
    private void setupReport()
            throws CJException
    {
        // Re-read from the context just before rendering starts.
        reportLayout = getReportContext().getLayoutDefinition();
        renderer.start(reportLayout);
        renderer.setPageLayout(reportLayout);

        int columnCount =
            reportLayout.getRootLevelDatasource().getColumnCount();
        String pageWidth = getPageWidth();
        layoutReportHeader(pageWidth);

        ReportAttributes tableAttributes = new DefaultTableAttributes();
        ColumnWidthMetric[] columnWidths = null;
        
        ColumnWidthContainer reportColumnWidths = new ColumnWidthContainer(rootDatasourceLayout);

        // A nested tree that is not flattened needs maxDepth-1 extra columns for indentation; for
        // example, maxDepth 3 with 5 data columns gives 7 physical columns. Other layouts use the
        // data columns alone.
        if ((getReportContext().getLayoutDefinition().getFormatType() == FormatType.NESTED_TREE) && !flatten)
        {
            physicalColumns = (maxDepth-1) + columnCount;
            tableAttributes.setColumns(physicalColumns);
            columnWidths = reportColumnWidths.getColumnWidths(maxDepth);
        } else
        {
            physicalColumns = columnCount;
            tableAttributes.setColumns(physicalColumns);
            columnWidths = reportColumnWidths.getColumnWidths();
        }

        tableAttributes.setId("dataTable");

        // The layout gives the outer border width as a string, which must parse as an integer.
        tableAttributes.setBorderWidth(Integer.parseInt(
                reportLayout.getOutterTableBorder()));

        tableAttributes.setBorderStyle("solid");
        tableAttributes.setBorderColor("#000000");
        tableAttributes.setTableLayout("fixed");

        // Set the Left and right Margins from Layout Parameters
        tableAttributes.setMarginStyle(3, reportLayout.getLeftMargin() + "in");
        tableAttributes.setMarginStyle(4, reportLayout.getRightMargin() + "in");

        XhtmlColumnCalculator columnCalculator =
            XhtmlColumnCalculator.getColumnCalculator(pageWidth,
                columnWidths);
        ColumnWidthMetric[] absoluteHeaderWidths =
            columnCalculator.getAbsoluteHeaderWidths();

        // A horizontal shortage above 0.01 means the columns do not fit the page, so a script call
        // is added to the output.
        if (columnCalculator.getHorizontalShortage() > 0.01f)
        {
            renderer.addScript("cols_too_big();");
        }

        tableAttributes.setWidthStyle(columnCalculator.getHeaderWidthSum() +
                                      "in");

        // The absolute widths computed here are also passed to each header formatter so header
        // cells match the table columns.
        renderer.openTable(tableAttributes, absoluteHeaderWidths);

        renderer.openHeader();
        renderer.openRow();

        // Each column's header formatter is chosen by the name its column definition gives.
        HeaderFormatterFactory mainHeaderFormatterFactory =
            new HeaderFormatterFactory(renderer, rootDatasourceLayout);

        for (int colNum = 0;
                         colNum < rootDatasourceLayout.getColumnCount();
                         colNum++)
        {
            ReportColumn columnDef =
                rootDatasourceLayout.getReportColumn(colNum);

            ReportAttributes headerAttributes =
                columnDef.getColumnHeaderCellAttributes();

            // The span is set on the column's own header attributes before they are passed to the
            // header formatter.
            setHeaderColspan(colNum, headerAttributes);

            mainHeaderFormatterFactory.getHeaderFormatter(columnDef.
                            getHeaderFormatter())
                .formatHeader(columnDef,
                colNum, headerAttributes, absoluteHeaderWidths);

        }

        renderer.closeRow();

        renderer.closeHeader();

        // column headers are done.
    }

    /**
     * Only the first column of a non-flattened nested tree spans more than one cell. With maxDepth
     * 3 it spans 3, and the 4 remaining columns add up to the 7 physical columns set in
     * setupReport.
     */
    private void setHeaderColspan(int colNum, ReportAttributes headerAttributes)
    {
        // columns are to be flattened if either flatten is true, or if this is not a nested tree.
        if ( (flatten) || (getReportContext().getLayoutDefinition().getFormatType() != FormatType.NESTED_TREE) )
        {
            headerAttributes.setColspan(1);
            return;
        }

        if (colNum < 1)
        {
            headerAttributes.setColspan(maxDepth);
        } else
        {
            headerAttributes.setColspan(1);
        }

    }

    /**
     * This method is the callback that formatter implementations use to
     * process an individual qualifying result item. It is called as the outer
     * tags of the filtered data set are streamed by.
     */
    protected abstract boolean formatLineItem(Element listItemNode,
                                              DatasourceLayout datasourceLayout, int cachePosition)
        throws CJException;

    /**
     * This method is the callback that formatter implementations use to
     * post-process an individual qualifying result item. It is called only after
     * all the items from the detail tag  have been processed.
     */
    protected void formatPostProcessLineItem(Element listItemNode,
                                              DatasourceLayout datasourceLayout, int cachePosition)
        throws CJException
    {
      // The default does nothing; subclasses override it to render after all line items are known.
      return; // Empty post processor
    }

    /**
     * Passes each cached line item, with its position in the cache, to
     * formatPostProcessLineItem once the result set has been read.
     */
    protected void postProcessItemCache()
      throws CJException
     {
        // The flag is set before the loop so that formatPostProcessLineItem can tell it runs
        // during teardown.
        inTearDown=true;
        int cachePosition=0;
        // cachePosition starts at 0 and advances together with the iterator, so each call receives
        // the item's index in lineItemCache.
        for(Iterator iterator = lineItemCache.iterator(); iterator.hasNext(); cachePosition++)
            {
              Element resultElement = (Element)iterator.next();

              formatPostProcessLineItem(resultElement, rootDatasourceLayout, cachePosition);
            }

    }

    /**
     * This method is the callback that formatter implementations use to
     * tear-down anything needed by the renderer when a result set ends.
     */
    protected void teardownReport()
            throws CJException
    {
        // all rows done. Close the newly opened table.
        renderer.closeTable();
        // layout footer
        layoutReportFooter(getPageWidth());
        // Order matters: the data table is closed first, then the footer is drawn as a separate
        // table, and only then is the renderer closed.
        renderer.close();
    }

    /**
     * Writes a message that indicates no data matched the selection filters.
     */
    protected void noDataFound()
            throws CJException
    {
        // write "no data" message as a nicely centered row that spans all
        // columns.
        ReportAttributes noDataCellAttributes =
            new BorderlessCellAttributes();
        // Spanning physicalColumns makes the message cover the whole data table, which requires
        // setupReport to have run first.
        noDataCellAttributes.setColspan(physicalColumns);
        noDataCellAttributes.setBorderColor(2, "#000000");
        noDataCellAttributes.setBorderWidth(2, 0);
        noDataCellAttributes.setHorizontalAlignment("center");
        renderer.openRow();
        renderer.openCell(noDataCellAttributes);

        ReportAttributes errorAttributes =
            new ReportAttributes(headerInfoFont);
        errorAttributes.setFontColor("#FF0000");

        // The message is drawn in red using the header font settings.
        renderer.addParagraph(errorAttributes,
                              langResource.lookup("report_no_data"));
        renderer.closeCell();
        renderer.closeRow();
    }

    /**
     * Gathers some "standardized" locations and stores them within the context
     * of the current report request. Doing this ensures that all consumers of
     * the locations always use the same ones and misalignments don't cause
     * decoding problems.
     *
     * @throws CJException
     */
    protected void resolveStandardLocations()
            throws CJException
    {
        // Each tree is found by its rn attribute under meta-info and stored on the context; the
        // chosen tree then supplies maxDepth.
        try
        {
            Element treeRoot =
                getReportContext().getMetaInfDocument().getRootElement();
            XPath geoTreeXpath =
                XPath.newInstance("/meta-info/tree[@rn='geographic']");
            XPath groupTreeXpath =
                XPath.newInstance("/meta-info/tree[@rn='groups']");
            XPath netTreeXpath =
                XPath.newInstance("/meta-info/tree[@rn='network']");
            XPath cfgTreeXpath =
                XPath.newInstance("/meta-info/tree[@rn='config']");
            XPath deletedTreeXpath =
                XPath.newInstance("/meta-info/tree[@rn='deleted']");

            getReportContext().setGeoTreeNode(
                    (Element) geoTreeXpath.selectSingleNode(treeRoot));
            getReportContext().setGrpTreeNode(
                    (Element) groupTreeXpath.selectSingleNode(treeRoot));
            getReportContext().setNetTreeNode(
                    (Element) netTreeXpath.selectSingleNode(treeRoot));
            getReportContext().setCfgTreeNode(
                    (Element) cfgTreeXpath.selectSingleNode(treeRoot));
            getReportContext().setDeletedTreeNode(
                    (Element) deletedTreeXpath.selectSingleNode(treeRoot));

            // Now pick out the "correct" tree - if location is in geographic, use
            // geographic
            // else use network
            CoreNode location = getReportContext().getTreeLocationNode();
            Element treeElement = null;
            // A location that passes the first test uses the geographic tree and one that passes
            // the second uses the network tree; any other location ends the report with a
            // CJException.
            if (location.isInTree(1))
            {
                // location is in geographic tree
                treeElement = getReportContext().getGeoTreeNode();
            } else if (location.isInTree(2))
            {
                // location in network tree
                treeElement = getReportContext().getNetTreeNode();
            } else
            {
                trace.error("Unsupported tree for node:" + location);
                throw new CJException("Unsupported tree for node:" + location);
            }

            // The chosen tree's max-depth attribute becomes maxDepth, which setupReport and
            // setHeaderColspan use for widths and spans.
            maxDepth = treeDepth(treeElement);  // gets the depth of the nested Tree or leaf node.

        } catch (JDOMException e)
        {
            trace.error("resolveStandardLocations(): " + e.getMessage(), e);
            throw new CJException(e.getMessage(), e);
        }
    }

    /**
     * Looks for standard meta-inf stuff. CURRENTLY only looks for
     * max-count-reached
     *
     */
    private void resolveMetaInfLocations()
            throws CJException
    {
        // Stores the max-count-reached element from the meta-info document on the context;
        // endDocument calls this after post-processing and before teardownReport.
        try
        {
            Element treeRoot =
                getReportContext().getMetaInfDocument().getRootElement();
            XPath maxCountXpath =
                XPath.newInstance("/meta-info/max-count-reached");

            getReportContext().setMaxCountReached(
                    (Element) maxCountXpath.selectSingleNode(treeRoot));
        } catch (JDOMException e)
        {
            if (trace.general)
            {
                trace.error("Error finding nodes in meta-inf", e);
            }

            throw new CJException(e.getMessage(), e);
        }
    }

    /**
     * Sets all the attributes of a JDOM element based on the incoming
     * Attributes object.
     *
     * @param element
     *                  the JDOM element to be modified
     * @param atts
     *                  the JAXP Attributes collection
     * @return the incoming element with all attributes set
     */
    private Element setAttributes(Element element, Attributes atts)
    {

        // call JAXP method to get size of attributes
        for (int i = 0; i < atts.getLength(); i++)
        {
            // set the attribute Name and Value into JDOM element
            element.setAttribute(atts.getQName(i), atts.getValue(i));
        }
        return element;
    }

    /**
     * XML parser callback that signals the beginning of parsing
     * for the current document.
     */
    public void startDocument()
            throws SAXException
    {
        // Locations are resolved first because setupReport needs maxDepth; any CJException is
        // wrapped in SAXException so the parser stops.
        try
        {
            resolveStandardLocations();
            setupReport();
        } catch (CJException e)
        {
            throw new SAXException(e);
        }
        // Reached only when both setup steps succeed, which enables progress scripts.
        inDocument = true;
    }

    /**
     * XML parser callback that signals the end of parsing for the
     * current document.
     */
    public void endDocument()
            throws SAXException
    {
        try
        {
            // The no-data row is written into the still-open data table, before teardownReport
            // closes it.
            if (resultDataTagCount == 0)
            {
                noDataFound();
            }

            // Cached items are post-processed while the table is still open, so subclasses can
            // still add rows.
            postProcessItemCache();

            resolveMetaInfLocations();
            teardownReport();
        } catch (CJException e)
        {
            throw new SAXException(e);
        }
    }

    /**
     * XML parser callback that signals the parsing of a new
     * XML element.
     */
    public void startElement(String namespaceURI, String localName,
                             String qName, Attributes atts)
            throws SAXException
    {

        try
        {
            // Handlers are looked up by qualified name; unknown tags are only traced and nothing
            // is built for them.
            ResultTagHandler tagHandler =
                (ResultTagHandler) resultTagMap.get(qName);
            if (tagHandler != null)
            {
                // Every recognised start tag below the outermost list (the result-list that
                // encloses every result) counts. endDocument shows the no-data row only when this
                // stays at zero.
                if (listDepth > 0)
                    resultDataTagCount += 1;
                // The handler sees listDepth before it changes it, so the outermost list itself is
                // not counted.
                tagHandler.startTag(qName, atts);
            } else
            {
                if (trace.general)
                {
                    trace.error("unknown tag :<" + qName
                            + "> encountered in query result, ignoring");
                }
            }
        } catch (CJException e)
        {
            throw new SAXException(e);
        }

    }

    /**
     * XML parser callback that signals the conclusion of parsing
     * an XML element.
     */
    public void endElement(String namespaceURI, String localName,
            String qName) throws SAXException
    {
        try
        {
            // Unknown end tags are ignored without tracing, which matches their start tags having
            // built nothing.
            ResultTagHandler tagHandler =
                (ResultTagHandler) resultTagMap.get(qName);
            if (tagHandler != null)
            {
                tagHandler.endTag();
            }
        } catch (CJException e)
        {
            throw new SAXException(e);
        }
    }

    /**
     * XML parser callback that signals the text of a new XML
     * element.
     */
    public void characters(char ch[], int start, int length)
            throws SAXException
    {
        // Text is trimmed and attached to the element on top of the stack; with an empty stack it
        // is dropped. A parser may deliver one value in several calls, each added as its own Text
        // node, and whitespace between tags adds empty ones.
        String text = new String(ch, start, length);
        text = text.trim();
        Text textNode = new Text(text);

        Element parentElement = (Element) (parentStack.size() == 0 ? null
                : parentStack.peek());

        if (parentElement != null)
        {
            parentElement.addContent(textNode);
        }

    }

    /**
     * Returns the maximum depth of the nested hierarchy
     *
     * @return Maximum depth in the propogated tree
     */
    public int getMaxDepth()
    {
        return maxDepth;
    }

    protected PropertyResource getLangResource()
    {
        return langResource;
    }

    private long lastProgress = 0L;

    /**
     * Adds a progress script only when the context asks for progress, after startDocument, and
     * more than 2000 ms after the last one; with lastProgress starting at 0 the first eligible
     * call emits. Failures are traced and not passed on.
     */
    public void reportProgress()
    {
        if (reportContext.getReportProgress() && inDocument)
        {
            long newProgress = CJIO.currentTimeMillis();
            if (newProgress - 2000L > lastProgress)
            {
                lastProgress = newProgress;
                try
                {
                    renderer.addScript("report_progress_step()");
                } catch (CJException e)
                {
                    if (trace.general)
                    {
                        trace.error("Exception adding progress script", e);
                    }
                }

            }
        }
    }

    /**
     * Bold Helvetica at size 12, used for the report title.
     */
    static final ReportAttributes titleTextFont;
    static {
      titleTextFont = new ReportAttributes();
      titleTextFont.setFontWeight("bold");
      titleTextFont.setFontStyle("bold");
      titleTextFont.setFontFamily("Helvetica");
      titleTextFont.setFontSize(12);
    }

    /**
     * Bold Helvetica at size 8, used for the header labels and values, filters and the no-data
     * message, and as the base of the red footer text.
     */
    static final ReportAttributes headerInfoFont;
    static {
      headerInfoFont = new ReportAttributes();
      headerInfoFont.setFontWeight("bold");
      headerInfoFont.setFontStyle("bold");
      headerInfoFont.setFontFamily("Helvetica");
      headerInfoFont.setFontSize(8);
    }

    /**
     * Bold Helvetica at size 8.
     */
    static final ReportAttributes footerInfoFont;
    static {
      footerInfoFont = new ReportAttributes();
      footerInfoFont.setFontWeight("bold");
      footerInfoFont.setFontStyle("bold");
      footerInfoFont.setFontFamily("Helvetica");
      footerInfoFont.setFontSize(8);
    }

    // Returns the column value based on the registered formatter for the <Column> definition
    public String getValue(ReportColumn columnInstance,
                                    Element                listItemNode,
                                    DatasourceLayout       datasourceLayout,
                                    int                    leadingColumns)
    throws JDOMException,
           CJException
    {
        // RegisterColumnFormatter must have been called for this column first; otherwise the map
        // yields null and the next call fails.
        AbstractTypeFormatter  valueFormatter = getFormatter(columnInstance);

        // The cached formatter is shared by all rows of the column, so these settings are
        // overwritten on each call.
        valueFormatter.setDatasourceLayout(datasourceLayout);
        valueFormatter.setLeadingColumns(leadingColumns);

        // The formatter's output passes through ensureContent before it is returned.
        return valueFormatter.ensureContent(valueFormatter.format(listItemNode, renderer,
                                                                  columnInstance));
    }

    // Returns the column value for the <Column> definition using the named formatter
    public String getValue(ReportColumn          columnInstance,
                                    String formatterName,
                                    Element                listItemNode,
                                    DatasourceLayout       datasourceLayout,
                                    int                    leadingColumns)
    throws JDOMException,
           CJException
    {
		// Unlike the cached variant, this builds a new formatter from the given name on every
		// call.
		TypeFormatterManager typeFormatter =
			new TypeFormatterManager(reportContext);

		AbstractTypeFormatter formatter;

		try {
			formatter = typeFormatter.createFormatter(columnInstance, formatterName);
		} catch (JDOMException ex) {
			throw new CJException("Unable to initialize the value formatter for the current column : ["
					+ columnInstance.getName() + "]");
		}
	
        formatter.setDatasourceLayout(datasourceLayout);
        formatter.setLeadingColumns(leadingColumns);

        return formatter.ensureContent(formatter.format(listItemNode, renderer,
                                                                  columnInstance));
    }
    /**
     * Cached value formatters keyed by ReportColumn, filled by RegisterColumnFormatter and read by
     * the first getValue.
     */
    protected HashMap columnFormatters = new HashMap();

    /**
     * Creates a column's formatter once, from the formatter name in its definition; later calls
     * for the same column do nothing. A JDOMException becomes a CJException naming the column.
     */
    protected void RegisterColumnFormatter(ReportColumn columnInstance) throws CJException
    {
      if(columnFormatters.get(columnInstance)==null)
      {
        TypeFormatterManager typeFormatter =
          new TypeFormatterManager(reportContext);

        AbstractTypeFormatter valueFormatter;

        try {
          valueFormatter = typeFormatter.createFormatter(columnInstance,
              columnInstance.getFormatter());
          columnFormatters.put(columnInstance,valueFormatter);
        }
        catch (JDOMException ex) {
          throw new CJException("Unable to initialize the value formatter for the current column : ["+
              columnInstance.getName() +"]");
        }

      }

    }

    private AbstractTypeFormatter getFormatter(ReportColumn columnInstance)
    {
        return (AbstractTypeFormatter ) columnFormatters.get(columnInstance);
    }

    /**
     * Public fonts for subclasses: bold Helvetica at sizes 18 and 16, and a red bold Helvetica
     * aligned to the top with no size set.
     */
    public static final ReportAttributes boldHelvetica18Font;
    public static final ReportAttributes boldHelvetica16Font;
    public static final ReportAttributes boldHelveticaRedFont;
    static {
        boldHelvetica18Font = new ReportAttributes();
        boldHelvetica16Font = new ReportAttributes();
        boldHelveticaRedFont = new ReportAttributes();

        boldHelvetica18Font.setFontWeight("bold");
        boldHelvetica18Font.setFontStyle("bold");
        boldHelvetica18Font.setFontFamily("Helvetica");
        boldHelvetica18Font.setFontSize(18);

        boldHelvetica16Font.setFontWeight("bold");
        boldHelvetica16Font.setFontStyle("bold");
        boldHelvetica16Font.setFontFamily("Helvetica");
        boldHelvetica16Font.setFontSize(16);

        boldHelveticaRedFont.setFontColor("#FF0000");
        boldHelveticaRedFont.setFontWeight("bold");
        boldHelveticaRedFont.setFontStyle("bold");
        boldHelveticaRedFont.setVerticalAlignment("top");
        boldHelveticaRedFont.setFontFamily("Helvetica");
    }
}
