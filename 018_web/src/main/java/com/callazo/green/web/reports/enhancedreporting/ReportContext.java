package com.callazo.green.web.reports.enhancedreporting;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.Operator;
import com.callazo.green.report.DebugUtils;
import com.callazo.green.report.engine.InternalEngineException;
import com.callazo.green.report.engine.MalformedQueryException;
import com.callazo.green.report.engine.ReportManager;
import com.callazo.green.report.layout.ReportLayoutDefinition;
import com.callazo.green.web.InvalidLocationException;
import com.callazo.green.web.reports.enhancedreporting.excel.CSVDocumentHandler;
import com.callazo.green.web.reports.enhancedreporting.excel.ExcelDocumentHandler;
import com.callazo.green.web.reports.enhancedreporting.formatter.Formatter;
import com.callazo.green.web.reports.enhancedreporting.pdf.PdfDocumentHandler;
import com.callazo.green.web.reports.enhancedreporting.query.ReportMetadata;
import com.callazo.green.web.reports.enhancedreporting.query.ReportQueryBuilder;
import com.callazo.green.web.reports.enhancedreporting.saxhandler.MultiplexSaxHandler;
import com.callazo.green.web.reports.enhancedreporting.saxhandler.WriterSaxHandler;
import com.callazo.green.web.reports.enhancedreporting.xhtml.XhtmlDocumentHandler;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;
import org.xml.sax.SAXException;

/**
 * Report Context This class is responsible for managing the global state of a report. It instantiates all of the objects
 * that the report needs
 */
public class ReportContext
{
    /**
     * Set only through setOperator and never by either constructor. The core-query path of run()
     * passes it unchanged to ReportManager.process, so callers set it before run().
     */
    private static final CJTrace trace = new CJTrace(ReportContext.class);
    ReportLayoutDefinition layoutDefinition;
    Formatter formatter;
    InputStream intermediateFormatIStream;
    org.jdom.Document metaInfDocument;
    ReportManager queryHandle;
    Operator operator;/* operator running the report */
    String serverURL = "";
    private Locale locale;
    private boolean shouldReportProgress = true;
    private List<String> resourceList = new ArrayList<String>();
    CoreNode treeLocation;
    /**
     * Written only by setMaxCountReached. Both values describe the last element passed there.
     */
    private boolean limitedByMaxCount;
    int maxCountUsed = 0;
    ReportMetadata reportMetadata;

    /* The following are used to save CORE's original response on clicking various buttons from the UI */
    private Element geoTreeNode = null;
    private Element grpTreeNode = null;
    private Element netTreeNode = null;
    private Element cfgTreeNode = null;
    private Element deletedTreeNode = null;
    /**
     * Assigned only by the layout constructor. It stays null in contexts built from an
     * intermediate stream.
     */
    private CoreDataSession sentinalSession;
    /**
     * Empty until the core-query path of run() has built the query.
     */
    private List reportQueryRestrictions = new ArrayList();

    /**
     * @param layoutDefinition report layout definition
     * @param reportMetadata   report metadata
     * @param sentinalSession  CORE's sentinal session
     * @param treeLocation     tree location the report is run at
     * @throws CJException
     */
    public ReportContext(ReportLayoutDefinition layoutDefinition, ReportMetadata reportMetadata, CoreDataSession sentinalSession, CoreNode treeLocation)
            throws CJException
    {
        this.layoutDefinition = layoutDefinition;
        this.metaInfDocument = null;
        this.queryHandle = null;
        this.reportMetadata = reportMetadata;
        this.sentinalSession = sentinalSession;
        this.treeLocation = treeLocation;

        // get the locale from the session
        locale = sentinalSession.getUserSession().getOperator().getUserLocale();
        try
        {
            // Formatter.getInstance receives this context, so the fields above are assigned before
            // it is called.
            this.formatter = Formatter.getInstance(this);
        }
        catch (NoSuchMethodException ex)
        {
            throw new CJException("Reflection error while creating value formatter", ex);
        }
    }

    /**
     * Used for unit testing, constructor the context object with a cached, intermediate formatted SAX input stream that
     * will be used instead of runtime results from the calls to the core query api.
     *
     * @param intermediateFormatIStream
     * @throws CJException
     */
    public ReportContext(InputStream intermediateFormatIStream, Locale locale)
            throws CJException
    {
        // layoutDefinition, sentinalSession and treeLocation stay null here. A non-null stream
        // makes run() take the cached-stream path.
        this.intermediateFormatIStream = intermediateFormatIStream;
        this.locale = locale;
        try
        {
            this.formatter = Formatter.getInstance(this);
        }
        catch (NoSuchMethodException ex)
        {
            throw new CJException("Failed to create a report formatter object instance : [" + ex.getMessage() + "]");
        }
    }

    /**
     * Run the report from the cached formatted SAX stream instead of constructing a query from the layout template
     *
     * @throws CJException
     */
    private void runReportUsingCachedFormatStream()
            throws CJException
    {
        SAXParserFactory factory = SAXParserFactory.newInstance();
        try
        {
            // With both features on, the formatter receives prefixed qualified names and the xmlns
            // attributes as ordinary attributes.
            factory.setFeature("http://xml.org/sax/features/namespaces", true);
            factory.setFeature("http://xml.org/sax/features/namespace-prefixes", true);
            factory.setNamespaceAware(true);

            SAXParser saxParser = factory.newSAXParser();
            // The formatter gets every SAX event. The output format depends on whichever document
            // handler was last set through the set*DocumentOStream or setXhtmlDocumentWriter
            // methods.
            saxParser.parse(getIntermediateFormatIStream(), getFormatter());
        }
        catch (Exception ex)
        {
            // Every failure on this path, checked or unchecked, leaves as a CJException with its
            // cause kept.
            throw new CJException("Failed to generate report from intermediate cached format :", ex);
        }
    }

    /**
     * Use the layout data and core query API.  First convert the layout. Get data from the core and send to the
     * formatter.
     *
     * @throws CJException
     */
    private void runReportUsingCoreQueryApi()
            throws CJException
    {
        SAXParserFactory factory = SAXParserFactory.newInstance();
        try
        {
            // A layout that names a test-data file is fed from that file instead of the core
            // query. The meta-info document is built eagerly, so getMetaInfDocument needs no
            // ReportManager in this mode.
            if (getLayoutDefinition().getTestdataFile() != null)
            {
                SAXBuilder sb = new SAXBuilder();
                if (getLayoutDefinition().getMetadataFile() != null)
                {
                    metaInfDocument = sb.build(getLayoutDefinition().getMetadataFile());
                }
                else
                {
                    // Without a separate metadata file, the test-data file doubles as the
                    // meta-info document.
                    metaInfDocument = sb.build(getLayoutDefinition().getTestdataFile());
                }
                factory.setFeature("http://xml.org/sax/features/namespaces", true);
                factory.setFeature("http://xml.org/sax/features/namespace-prefixes", true);
                // This is an Apache parser feature that loads the external DTD even without
                // validation. A parser that does not recognise the name throws
                // SAXNotRecognizedException, which is handled by the SAXException branch below.
                factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", true);
                factory.setNamespaceAware(true);

                SAXParser saxParser = factory.newSAXParser();
                FileInputStream fis = new FileInputStream(getLayoutDefinition().getTestdataFile());
                try
                {
                    saxParser.parse(fis, getFormatter());
                }
                finally
                {
                    fis.close();
                }
            }
            else
            {
                Document queryDoc = null;
                // The runtime locale is set on the layout before the query is built from it.
                layoutDefinition.setRuntimeReportLocale(getLocale());
                ReportQueryBuilder reportQueryBuilder = new ReportQueryBuilder(locale);
                queryDoc = reportQueryBuilder.buildQuery(layoutDefinition, reportMetadata);
                // Restrictions are read from the builder only after buildQuery has run.
                reportQueryRestrictions = reportQueryBuilder.getQueryRestrictions();

                // Assigned before process is called, so getMetaInfDocument can reach it even when
                // processing later fails.
                queryHandle = new ReportManager();
                MultiplexSaxHandler queryResultsFromCoreSaxHandler = new MultiplexSaxHandler();

                if (DebugUtils.getDebugOutputWriter(DebugUtils.OutputType.QUERY) != null)
                {
                    XMLOutputter prettyPrinter = new XMLOutputter(Format.getCompactFormat().setIndent("   "));
                    prettyPrinter.output(queryDoc, DebugUtils.getDebugOutputWriter(DebugUtils.OutputType.QUERY));
                }

                /*
                 * Setup captive writer handler to receive SAX events from the query results prior to processing them
                 * with the 'real' handler
                 */
                if (DebugUtils.getDebugOutputWriter(DebugUtils.OutputType.RESULT) != null)
                {
                    // The debug writer is an extra recipient of the same events. The formatter
                    // below is registered in every case.
                    queryResultsFromCoreSaxHandler.setDocumentHandler(new WriterSaxHandler(DebugUtils.getDebugOutputWriter(DebugUtils.OutputType.RESULT)));
                }
                queryResultsFromCoreSaxHandler.setDocumentHandler(getFormatter());

                List locationsList = reportMetadata.getLocationNodes();

                // A null or empty location list stops the run before any query is sent.
                if ((locationsList == null) || (locationsList.size() == 0))
                {
                    int errorNumber = layoutDefinition.getErrorNumber("missing_locations");
                    // If the layout returns 0 for the key, 3043 is used instead. For example, 0
                    // becomes 3043, while 7 stays 7.
                    throw new MissingReportLocationsException("Missing locations: generally an error, but means no results for protocol mapping", errorNumber == 0 ? 3043 : errorNumber);
                }
                // The cancel monitor gets the session and the formatter that receives the results.
                queryHandle.process(queryDoc, operator, locationsList, queryResultsFromCoreSaxHandler,
                        new ReportCancelMonitor(this.sentinalSession, getFormatter()));

                if (DebugUtils.getDebugOutputWriter(DebugUtils.OutputType.META) != null)
                {
                    XMLOutputter prettyPrinter = new XMLOutputter(Format.getCompactFormat().setIndent("   "));
                    prettyPrinter.output(getMetaInfDocument(), DebugUtils.getDebugOutputWriter(DebugUtils.OutputType.META));
                }
            }
        }
        catch (JDOMException e)
        {
            // These handlers keep only the message of the checked exception, not the exception
            // itself.
            throw new CJException("JDOM problem: [" + e.getMessage() + "]");
        }
        catch (IOException e)
        {
            throw new CJException("I/O problem: [" + e.getMessage() + "]");
        }
        catch (ParserConfigurationException e)
        {
            throw new CJException("Parser configuration problem" + e.getMessage() + "]");
        }
        catch (SAXException e)
        {
            throw new CJException("SAX error receiving events from CORE datasource: [" + e.getMessage() + "]");
        }
    }

    /**
     * Runs the report using CORE's query api or using cached report-data (for unit testing) and sends the return data or
     * error messages to the application formatter being plugged into the context object.
     *
     * @throws CJException
     */
    public void run()
            throws CJException
    {
        try
        {
            // A cached stream takes precedence over the layout definition.
            if (getIntermediateFormatIStream() != null)
            {
                runReportUsingCachedFormatStream();
            }
            else
            {
                runReportUsingCoreQueryApi();
            }
        }
        catch (MalformedQueryException ex)
        {
            int errorNumber = layoutDefinition.getErrorNumber("bad_definition");
            // This uses the same fallback as for missing locations: a 0 from the layout becomes
            // 3043.
            throw new BadReportDefinitionException("Definition generated bad query, probably incomplete custom report", ex, errorNumber == 0 ? 3043 : errorNumber);
        }
        catch (MissingReportLocationsException ex)
        {
            // Rethrown unchanged, ahead of the RuntimeException handler, so its error number
            // reaches the caller.
            throw ex;
        }
        catch (RuntimeException ex)
        {
            // Runtime failures are not rethrown. They are logged and sent to the user as error
            // 3042, and run() returns normally.
            String msg = ex.getMessage();
            if (((Object) ex) instanceof InternalEngineException && ex.getCause() != null)
            {
                // For an InternalEngineException with a cause, the cause's message is shown
                // instead of the wrapper's.
                msg = ex.getCause().getMessage();
            }
            trace.error("Runtime Exception while running report", ex);
            sentinalSession.getUserSession().notifyUserOfError(3042, msg);
        }
    }

    /**
     * Returns the layout layoutDefinition member reference
     *
     * @return reference to the layout layoutDefinition
     */
    public ReportLayoutDefinition getLayoutDefinition()
    {
        return layoutDefinition;
    }

    /**
     * Returns the initialized formatter interface reference
     *
     * @return reference to the initialized formatter interface
     */
    public Formatter getFormatter()
    {
        return formatter;
    }

    /**
     * Set the output stream from the servlet output stream to send results of processing the SAX events
     *
     * @param xhtmlDocumentOStream OutputStream to receive the results of the processing the SAX events
     */
    public void setXhtmlDocumentOStream(OutputStream xhtmlDocumentOStream)
            throws CJException
    {
        // Each of these setters replaces the formatter's document handler, so the last one called
        // before run() decides the output.
        formatter.setDocumentHandler(new XhtmlDocumentHandler(xhtmlDocumentOStream));
    }

    /**
     * Set the output stream from the servlet output stream to send results of processing the SAX events
     *
     * @param xhtmlDocumentWriter Writer to receive the results of the processing the SAX events
     */
    public void setXhtmlDocumentWriter(Writer xhtmlDocumentWriter)
    {
        formatter.setDocumentHandler(new XhtmlDocumentHandler(xhtmlDocumentWriter));
    }

    /**
     * Sets up the required formatting handler objects for generating PDF format.
     *
     * @param itextPdfDocumentOStream OutputStream to receive the generated PDF document
     */
    public void setItextPdfDocumentOStream(OutputStream itextPdfDocumentOStream)
    {
        // The PDF handler takes the context's locale.
        formatter.setDocumentHandler(new PdfDocumentHandler(itextPdfDocumentOStream, locale));
    }

    /**
     * Sets up the required formatting handler objects for generating Excel format.
     *
     * @param excelDocumentOStream OutputStream of intermediate format for excel
     */
    public void setExcelDocumentOStream(OutputStream excelDocumentOStream)
            throws CJException
    {
        formatter.setDocumentHandler(new ExcelDocumentHandler(excelDocumentOStream));
    }

    /**
     * Sets up the required formatting handler objects for generating CSV format.
     *
     * @param documentOStream OutputStream to receive the CSV document
     * @param operator        operator running the report
     */
    public void setCSVDocumentOStream(OutputStream documentOStream, Operator operator)
            throws CJException
    {
        formatter.setDocumentHandler(new CSVDocumentHandler(documentOStream, operator));

    }

    /**
     * Returns a valid intermediate format (XHTML) input stream or null
     *
     * @return InputStream pointing to the first byte of the intermediate format.  Should never be called if the cache
     *         is empty or has not been filled by a previous run
     */
    public InputStream getIntermediateFormatIStream()
    {
        // This is null for contexts made with the layout constructor. run() uses exactly that to
        // choose its path.
        return intermediateFormatIStream;
    }

    /**
     * Lazily loads the MetaInfo document from the report manager
     *
     * @return retrieved document
     */
    public org.jdom.Document getMetaInfDocument()
            throws CJException
    {
        // After the first non-null result, the document is cached and returned on every later
        // call.
        if (metaInfDocument == null)
        {
            if (queryHandle == null)
            {
                // This is reached when run() was never called or failed before it created the
                // ReportManager.
                trace.error("Request for meta-info document root failed - context needs to run() first.");
                throw new CJException("ReportManager is null - run() method not called or failed.");
            }
            else
            {
                this.metaInfDocument = queryHandle.getMetaInfo();
            }
        }
        return metaInfDocument;
    }

    /**
     * These elements are only stored and returned; nothing in this class reads them.
     */
    public Element getGeoTreeNode()
    {
        return geoTreeNode;
    }

    public void setGeoTreeNode(Element geoTreeNode)
    {
        this.geoTreeNode = geoTreeNode;
    }

    public Element getGrpTreeNode()
    {
        return grpTreeNode;
    }

    public void setGrpTreeNode(Element grpTreeNode)
    {
        this.grpTreeNode = grpTreeNode;
    }

    public Element getNetTreeNode()
    {
        return netTreeNode;
    }

    public void setNetTreeNode(Element netTreeNode)
    {
        this.netTreeNode = netTreeNode;
    }

    public Element getCfgTreeNode()
    {
        return cfgTreeNode;
    }

    public void setCfgTreeNode(Element cfgTreeNode)
    {
        this.cfgTreeNode = cfgTreeNode;
    }

    public Element getDeletedTreeNode()
    {
        return deletedTreeNode;
    }

    public void setDeletedTreeNode(Element deletedTreeNode)
    {
        this.deletedTreeNode = deletedTreeNode;
    }

    public void setOperator(Operator op)
    {
        this.operator = op;
    }

    public Operator getOperator()
    {
        return this.operator;
    }

    /**
     * Defaults to an empty string until set.
     */
    public void setServerURL(String url)
    {
        serverURL = url;
    }

    public String getServerURL()
    {
        return serverURL;
    }

    /**
     * Returns the display path of the report's tree location, following a location reference to its target.
     *
     * @return display path of the tree location, or an empty string if the location is invalid.
     */
    public String getLocationsAsString()
    {
        try
        {
            CoreNode loc = getTreeLocationNode();
            // A node in this category is replaced by the node in its TARGET attribute before its
            // path is taken.
            if (loc.isInCategory(268435456))
            {
                loc = loc.getCoreNodeAttribute(CoreNode.TARGET);
            }

            return loc.getDisplayPath(1000);
        }
        catch (CJException e)
        {
            // The failure is logged only when general tracing is on. Callers get an empty string
            // either way.
            if (trace.general)
                trace.error("Invalid location for report");
        }

        return "";
    }

    public List getReportQueryRestrictions()
    {
        return reportQueryRestrictions;
    }

    public CoreNode getTreeLocationNode()
            throws InvalidLocationException
    {
        try
        {
            // The node is looked up again by dbid in the sentinal session on each call, so the
            // result belongs to that session.
            return sentinalSession.getNode(treeLocation.getDbidObject());
        }
        catch (CoreNotFoundException e)
        {
            throw new InvalidLocationException("Can't find tree location in sentinal session", e);
        }
    }

    public void setMaxCountReached(Element maxCountReachedElement)
    {
        // The flag is reset on every call, and a null element means the report was not limited.
        limitedByMaxCount = false;
        if (maxCountReachedElement != null)
        {
            limitedByMaxCount = true;
            try
            {
                // The text is trimmed first, so " 250 " gives 250. Non-numeric text leaves the
                // flag true and maxCountUsed at its previous value.
                maxCountUsed = Integer.parseInt(maxCountReachedElement.getTextTrim());
            }
            catch (NumberFormatException ex)
            {
                if (trace.general)
                    trace.error("Bad number in max-count-reached element", ex);
            }
        }
    }

    public int getMaxCountUsed()
    {
        return maxCountUsed;
    }

    public boolean isLimitedByMaxCount()
    {
        return limitedByMaxCount;
    }

    public Locale getLocale()
    {
        return locale;
    }

    public void setReportProgress(boolean newState)
    {
        // Defaults to true; this class only stores the value.
        shouldReportProgress = newState;
    }

    public boolean getReportProgress()
    {
        return shouldReportProgress;
    }

    /**
     * Places a resource url in the resource list.  This list is processed at the end of the run
     *
     * @param resourceUrl
     */
    public synchronized void addResource(String resourceUrl)
    {
        // Duplicates and insertion order are kept. getResources returns this same list, so a list
        // already handed out sees later additions.
        resourceList.add(resourceUrl);
    }

    public List<String> getResources()
    {
        return resourceList;
    }
}
