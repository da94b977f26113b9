package com.callazo.green.web.reports.enhancedreporting;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJParameterException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.CrossLoaderRunnable;
import com.callazo.green.common.CrossLoaderRunnableFactory;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.Operator;
import com.callazo.green.report.layout.ReportDefinition;
import com.callazo.green.report.layout.ReportLayoutDefinition;
import com.callazo.green.web.reports.ReportHelper;
import com.callazo.green.web.reports.enhancedreporting.query.CoreNodeReportMetaData;
import com.callazo.green.web.reports.enhancedreporting.query.ReportMetadata;
import com.callazo.green.web.reports.enhancedreporting.util.ResultsCacher;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.activation.FileDataSource;
import javax.mail.BodyPart;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.apache.commons.io.FileUtils;

/**
 * Run report given a prototype/instance
 */
public class ReportRunner implements CrossLoaderRunnable
{
    private static final CJTrace trace = new CJTrace(ReportRunner.class);

    /**
     * Used to create a ReportRunner instance for running report
     */
    public static class ReportRunnerFactory implements CrossLoaderRunnableFactory
    {
        /**
         * The runner holds no state, so each call returns an independent runner.
         */
        public CrossLoaderRunnable createInstance()
        {
            return new ReportRunner();
        }
    }

    /**
     * Run a report given the location (Location reference or search location) and the report prototype or instance.
     *
     * @param reportRunLocation      Search location or single location to run the report at
     * @param reportInstanceLocation This location is the report instance (prototype is fine) that should be run.
     * @param outputFile             And output file to create
     * @param ext                    The output type (extension) of the file
     * @throws CJException on any failure
     */
    public void runReport(CoreNode reportRunLocation, CoreNode reportInstanceLocation, File outputFile, String ext) throws CJException
    {
        CoreDataSession session = reportRunLocation.getSession();

        Operator operator = session.getOperator();

        // Any earlier file at this path is removed before the privilege checks, so it is gone even
        // if the run is refused.
        outputFile.delete();

        try
        {
            ReportDefinition reportDef = new ReportDefinition(reportInstanceLocation);

            // Ad hoc reports are checked against the definition itself. Others are checked against
            // the instance's DEFINITION attribute.
            if (reportDef.isAdhoc())
            {
                if (!ReportHelper.isAdhocReportAllowed(reportRunLocation, reportDef))
                {
                    throw new CJException("Operator doesn't have the privileges required to run this report");
                }
            }
            else if (!ReportHelper.isReportDefAllowed(reportRunLocation, reportInstanceLocation.getCoreNodeAttribute(CoreNode.DEFINITION), true))
            {
                throw new CJException("Operator doesn't have the privileges required to run this report");
            }

            ReportLayoutDefinition layoutDefinition = reportDef.getLayoutDefinition();

            ReportMetadata reportMetadata = new CoreNodeReportMetaData(layoutDefinition, reportRunLocation);

            ReportContext rptCtx = new ReportContext(layoutDefinition, reportMetadata, session, reportRunLocation);
            // Progress reporting is turned off for this run.
            rptCtx.setReportProgress(false);
            rptCtx.setOperator(operator);
            if ("csv".equalsIgnoreCase(ext))
            {
                // Flattening is set here on the first-pass formatter and again on the second-pass
                // one, because each context creates its own formatter.
                rptCtx.getFormatter().setFlatten(true);
            }

            ResultsCacher reportsResultsCache = null;
            try
            {
                // Create cached results buffer (disk file) and get XHTML from the report-content
                reportsResultsCache = new ResultsCacher(session.getSessionId());
                // The cache file is keyed by session id and cleared before use, so runs sharing a
                // session id must not overlap.
                reportsResultsCache.clear();

                // Run the report and store its xhtml report in the disk file
                rptCtx.setXhtmlDocumentOStream(reportsResultsCache.getOStream());
                // The first pass always writes XHTML into the cache. The PDF and CSV passes read
                // it back through a cached-stream context.
                rptCtx.run();

                // convert the cached result file to PDF format file in the server directory
                if ("pdf".equalsIgnoreCase(ext))
                {
                    // The second context is built from the cached stream, so its run() skips the
                    // core query.
                    rptCtx = new ReportContext(reportsResultsCache.getIStream(), reportRunLocation.getSession().getOperator().getUserLocale());
                    rptCtx.setItextPdfDocumentOStream(new FileOutputStream(outputFile));
                    rptCtx.run();
                }
                else if ("csv".equalsIgnoreCase(ext))
                {
                    Operator oper = reportRunLocation.getSession().getOperator();

                    rptCtx = new ReportContext(reportsResultsCache.getIStream(), oper.getUserLocale());
                    rptCtx.setOperator(oper);
                    rptCtx.getFormatter().setFlatten(true);
                    rptCtx.setCSVDocumentOStream(new FileOutputStream(outputFile), oper);
                    rptCtx.run();
                }
                else // copy HTML results to a defined output location
                {
                    // The output is MIME HTML (mht) rather than plain HTML, so package the results with their resources
                    archiveHtml(reportsResultsCache.getCachedFile(), outputFile, rptCtx.getResources());
                }

                reportsResultsCache.clear();
            }
            catch (FileNotFoundException e)
            {
                trace.error("Error opening file for writing", e);
                // This is raised when the output file cannot be opened for writing.
                throw new CJException("Error writing file", e);
            }
            finally
            {
                if (reportsResultsCache != null)
                {
                    // Clearing here as well as in the try block removes the cache file even when
                    // the run fails.
                    reportsResultsCache.clear();
                }
            }
        }
        catch (CJException cje)
        {
            trace.error("Error running report", cje);
            // CJException passes through unchanged after logging. Every other exception is
            // wrapped.
            throw cje;
        }
        catch (Exception e)
        {
            trace.error("Error running report", e);
            throw new CJException("Error running report", e);
        }

        return;
    }

    /**
     * run this runnable
     *
     * @param params required parameters (in order):
     *               <ul>
     *               <li>(1) {@link CoreNode} on which to run the report</li>
     *               <li>(2) {@link CoreNode} of the report prototype or instance (report definition or report-prototype)</li>
     *               <li>(3) {@link File} indicating where to store the report</li>
     *               <li>(4) {@link String} the output type (extension)</li>
     *               </ul>
     * @throws CJException on any failure
     */
    public void run(Object... params) throws CJException
    {
        Object param;

        // The order is fixed. The fourth value is the extension string: "pdf" or "csv" in any case
        // selects that format, and anything else produces MIME HTML.
        if (params.length != 4)
        {
            throw new CJParameterException("Expected 4 parameters (reportRunLocation, reportInstanceLocation, outputFile, isPdf) and got " + params.length + " params");
        }

        param = params[0];
        if (!(param instanceof CoreNode))
            throw new CJParameterException("1'st parameter is not a CoreNode, it is a " + param.getClass().getName());
        CoreNode reportRunLocation = (CoreNode) param;

        param = params[1];
        if (!(param instanceof CoreNode))
            throw new CJParameterException("2'nd parameter is not a CoreNode, it is a " + param.getClass().getName());
        CoreNode reportInstanceLocation = (CoreNode) param;

        param = params[2];
        if (!(param instanceof File))
            throw new CJParameterException("3'rd parameter is not a File, it is a " + param.getClass().getName());
        File outputFile = (File) param;

        param = params[3];
        if (!(param instanceof String))
            throw new CJParameterException("4'th parameter is not a Boolean, it is a " + param.getClass().getName());
        String ext = (String) param;

        runReport(reportRunLocation, reportInstanceLocation, outputFile, ext);
    }

    /**
     * Archive HTML into MHTML format.
     * MHTML is a standard for packaging web pages, including all referenced resources, into a single file.
     *
     * @param inFile input HTML content
     * @param outFile output file (mht, MIME HTML)
     * @param resources resource paths, relative to the webroot, to include in the archive
     * @throws CJException on archiving errors
     */
    private void archiveHtml(File inFile, File outFile, List<String> resources) throws CJException
    {
        // An empty default session is used only to build the message. Nothing is sent.
        Session session = Session.getDefaultInstance(new Properties(), null);
        MimeMessage message = new MimeMessage(session);

        try
        {
            message.setSubject("report.mht");

            // multipart/related with type text/html marks the first part as the root HTML page.
            Multipart mp = new MimeMultipart("related; type=\"text/html\"");

            // read in the HTML file as the main part with the corresponding header
            BodyPart main = new MimeBodyPart();
            // Without an encoding argument, commons-io reads the file with the platform default
            // charset.
            String content = FileUtils.readFileToString(inFile);
            main.setContent(content, "text/html");
            main.setHeader("Content-Transfer-Encoding", "quoted-printable");
            mp.addBodyPart(main);

            // add each image (resources) to body part
            for (String resouceName : resources)
            {
                MimeBodyPart img = new MimeBodyPart();

                // Each resource is resolved under the webroot of the base directory and labelled
                // with the same relative name. For example, "images/a.gif" is read from
                // <baseDir>/webroot/images/a.gif with Content-Location "images/a.gif".
                DataSource source = new FileDataSource(new File(new File(CJProduct.getBaseDir(), "webroot"), resouceName));
                img.setDataHandler(new DataHandler(source));
                img.setHeader("Content-Location", resouceName);
                img.setHeader("Content-Transfer-Encoding", "base64");

                mp.addBodyPart(img);
            }

            message.setContent(mp);
            // The headers are updated before the message is written.
            message.saveChanges();

            OutputStream os = new FileOutputStream(outFile);
            try
            {
                message.writeTo(os);
            }
            finally
            {
                os.close();
            }
        }
        catch (Exception e)
        {
            trace.error("Error", e);
            throw new CJException("Error writing HTML archive", e);
        }
    }

}
