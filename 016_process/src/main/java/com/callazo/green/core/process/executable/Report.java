/*
 * Provides three report subcommands. "core" runs an XML query at the current location, streams the
 * results through a SAX handler that pretty-prints XML to the console or a file, and then writes
 * the meta-info. "list" prints the children of the custom or builtin report locations. "run"
 * resolves a report by reference name and renders it into a file under the product base directory,
 * choosing the format from the file extension. Arguments are consumed positionally with
 * nextStringArg, so each subcommand reads its operands in the order the usage text shows.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.IndeterminateLongOperationInteractionInterface;
import com.callazo.green.common.XMLHelper;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;
import com.callazo.green.core.ui.UIReportRunner;
import com.callazo.green.report.engine.MalformedQueryException;
import com.callazo.green.report.engine.ReportManager;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.jdom.Document;
import org.jdom.JDOMException;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;

/**
 * Implements the report diagnostic command.
 */
public class Report extends CoreBuiltinBase
{
    public static final CoreProcInfo info = new CoreProcInfo();


    static
    {
        info.userType = CoreProcInfo.USERTYPE_DEVELOPER;
        info.helpType = CoreProcInfo.HELPTYPE_DEVELOPER;
        info.description = "Runs a variety of report related utilities.";
        info.usage =
                "One of the following:\r\n" +
                        "report core [query_file] [results_file] [metainf_file]\r\n" +
                        "     Executes the query contained in query_file at the current location.\r\n" +
                        "     If query_file is omitted or a blank string, the input will be requested\r\n" +
                        "        interactively.\r\n" +
                        "     Results are written to the results_file and metainf_file.  If these files\r\n" +
                        "        are omitted or blank string, the output will be written to the console.\r\n" +
                        "     NOTE: parameters are positional, so a blank string (\"\") must be used to\r\n" +
                        "        skip one.\r\n" +
                        "report list [custom | builtin]\r\n" +
                        "     Lists the available custom or builtin reports at the current location (defaults to custom)\r\n" +
                        "report run [custom | builtin] reportRefName fileName\r\n" +
                        "    Runs the specified report and sends the result to the named file.\r\n" +
                        "    The reportRefName should match what is returned in parenthesis from the list command\r\n" +
                        "    The fileName should end in .pdf (Acrobat), .mht (HTML archive), or .xls (Excel).\r\n" +
                        "    The output is formatted according to the file name extension.";
    }

    public static final CoreProcInfo getProcInfo()
    {
        return info;
    }

    public int builtinMain()
    {
        // The default is null, and each comparison puts the constant first, so a missing
        // subcommand gives false in every test and ends in the usage text.
        String mainType = nextStringArg(null);

        if ("core".equalsIgnoreCase(mainType))
            return doCore();
        else if ("list".equalsIgnoreCase(mainType))
            return doList();
        else if ("run".equalsIgnoreCase(mainType))
            return doRun();
        else
        {
            printUsage();
            return 2;
        }
    }

    /**
     * Reads up to three positional arguments: the query file, the results file and the meta-info
     * file. The meta-info argument is read only after a report that was not cancelled. The method
     * returns 0 for both completed and cancelled runs.
     */
    public int doCore()
    {
        try
        {
            // Get the query.
            Document query = getQueryDoc(nextStringArg(""));

            // Set up the result handler
            ContentHandler saxHandler = getResultsHandler(nextStringArg(""));

            // Execute the query:
            ReportManager repMan = new ReportManager();
            // The report scope is a list holding the single full path of the current node.
            List<String> location = Collections.singletonList(currentNode.getFullPath());
            Feedback feedback = new Feedback();
            Date start = new Date();
            // Results are pushed into saxHandler while the query runs, and feedback is the object
            // consulted for cancellation.
            repMan.process(query, currentNode.getSession().getOperator(), location, saxHandler, feedback);
            Date end = new Date();

            // Print meta-info and report results
            if (feedback.hasCancelled())
            {
                stdout.println();
                stdout.println("Report cancelled");
            }
            else
            {
                writeMetaInf(repMan.getMetaInfo(), nextStringArg(""));
                stdout.println("Completed report in " + (end.getTime() - start.getTime()) + " mSec");
            }

            return 0;
        }
        catch (MalformedQueryException e)
        {
            stdout.println(e.getMessage());
            // A malformed query prints its message and, when present, the message of its cause,
            // and then returns 2.
            if (e.getCause() != null)
                stdout.println(e.getCause().getMessage());
            return 2;
        }
        catch (Exception e)
        {
            e.printStackTrace(stdout);
            return 2;
        }
    }

    /**
     * An empty argument reads the query from the console when the session is interactive and
     * returns null when it is not. Otherwise the argument is parsed as a file path.
     */
    private Document getQueryDoc(String queryArg) throws JDOMException, IOException
    {
        if (queryArg.length() == 0)
        {
            if (!isInteractive())
                return null;

            // The typed text is encoded as UTF-8 bytes before it is parsed as XML.
            return XMLHelper.JDOMParse(new ByteArrayInputStream(getInputQuery().getBytes("UTF-8")));
        }
        return XMLHelper.JDOMParse(new File(queryArg));
    }

    /**
     * blankLineCount is never reset, so input ends at the third blank line overall rather than
     * three in a row. The blank lines are kept in the returned text.
     */
    private String getInputQuery()
    {
        stdout.println("Input the query.  Three blank lines terminate the input.");
        StringBuffer buf = new StringBuffer();
        String lineSep = System.getProperty("line.separator");
        int blankLineCount = 0;

        // Get input until 3 blank lines.
        while (blankLineCount < 3)
        {
            stdout.print(">> ");
            String line = stdin.readLine();
            if (line.length() == 0)
                blankLineCount++; // note blank line
            buf.append(line);
            buf.append(lineSep);
        }

        stdout.println("Input complete.  Thank you.");
        return buf.toString();
    }

    /**
     * An empty argument sends results to a PrintWriter that wraps stdout. Otherwise they go to a
     * buffered writer on the named file, which endDocument closes.
     */
    private ContentHandler getResultsHandler(final String resultsArg) throws IOException
    {
        PrintWriter writer;
        if (resultsArg.length() == 0)
        {
            stdout.println();
            stdout.println("Results list:");
            writer = new PrintWriter(stdout);
        }
        else
            writer = new PrintWriter(new BufferedWriter(new FileWriter(resultsArg)));

        // A final copy is needed so that the anonymous handler below can use the writer.
        final PrintWriter pw = writer;
        return new ContentHandler()
        {
            // Number of spaces written before each tag; it grows by 4 for each open element.
            private int indent = 0;
            private boolean firstElem = true;
            // Name of the last start tag. Its ">" is printed when text or a child follows. It is
            // null once that tag is closed.
            private String lastStartElem;
            private boolean lastStartElemHasChars;

            public void setDocumentLocator(Locator locator)
            {
            }

            public void startDocument()
            {
            }

            public void startPrefixMapping(String prefix, String uri)
            {
            }

            public void endPrefixMapping(String prefix)
            {
            }

            public void ignorableWhitespace(char ch[], int start, int length)
            {
            }

            public void processingInstruction(String target, String data)
            {
            }

            public void skippedEntity(String name)
            {
            }

            // Only a file writer is closed here. The console writer gets a trailing newline and
            // stays open because it wraps stdout.
            public void endDocument()
            {
                if (resultsArg.length() == 0)
                    pw.println();
                else
                    pw.close();
            }

            // A pending parent start tag still lacks its ">" unless text already added it. Each
            // element after the first starts on a new indented line, and attribute values are
            // escaped with CJIO.xml.
            public void startElement(String namespaceURI, String localName, String qName, Attributes atts)
            {
                if (lastStartElem != null && !lastStartElemHasChars)
                    pw.print(">");

                if (firstElem)
                    firstElem = false;
                else
                    pw.println();

                indent();
                pw.print("<");
                pw.print(qName);
                for (int i = 0; i < atts.getLength(); i++)
                {
                    pw.print(" ");
                    pw.print(atts.getQName(i));
                    pw.print("=\"");
                    pw.print(CJIO.xml(atts.getValue(i)));
                    pw.print("\"");
                }
                indent += 4;
                lastStartElem = qName;
                lastStartElemHasChars = false;
            }

            // Chooses between three endings. If the closing name differs from lastStartElem, the
            // element had children, so the closing tag goes on its own indented line. If the
            // element had text, the closing tag follows on the same line. Otherwise the element
            // ends with " />". For example, <a><b/></a> prints as "<a>", then "    <b />", then
            // "</a>".
            public void endElement(String namespaceURI, String localName, String qName)
            {
                indent -= 4;
                if (!qName.equals(lastStartElem))
                {
                    pw.println();
                    indent();
                    pw.print("</");
                    pw.print(qName);
                    pw.print(">");
                }
                else if (lastStartElemHasChars)
                {
                    pw.print("</");
                    pw.print(qName);
                    pw.print(">");
                }
                else
                    pw.print(" />");
                // Clearing the name makes a following endElement for the parent take the children
                // branch.
                lastStartElem = null;
            }

            // Text first closes the pending start tag, is escaped before it is written, and marks
            // the element as having content so that its closing tag stays on the same line.
            public void characters(char[] ch, int start, int length)
            {
                if (lastStartElem != null && !lastStartElemHasChars)
                    pw.print(">");
                lastStartElemHasChars = true;
                pw.write(CJIO.xml(new String(ch, start, length)));
            }

            private void indent()
            {
                for (int i = 0; i < indent; i++)
                    pw.print(" ");
            }

        };
    }

    private void writeMetaInf(Document metaInf, String metaInfArg) throws IOException
    {
        // Meta-info uses JDOM's compact format with a three-space indent, written either to stdout
        // or to the named file.
        XMLOutputter outputter = new XMLOutputter(Format.getCompactFormat().setIndent("   "));
        if (metaInfArg.length() == 0)
        {
            stdout.println();
            stdout.println("Meta info:");
            outputter.output(metaInf, stdout);
        }
        else
        {
            // The file writer is closed in finally even if output fails.
            Writer writer = new BufferedWriter(new FileWriter(metaInfArg));
            try
            {
                outputter.output(metaInf, writer);
            }
            finally
            {
                writer.close();
            }
        }
    }


    /**
     * Progress and cancel callbacks are ignored; cancellation is read only from the base class's
     * sigint and sigquit flags.
     */
    private class Feedback implements IndeterminateLongOperationInteractionInterface
    {
        public void reportProgress()
        {
        }

        public void operationHasBeenCanceled()
        {
        }

        public boolean hasCancelled()
        {
            // cancelled once the user has sent an interrupt or quit signal
            return sigint || sigquit;
        }
    }


    /**
     * With no argument the list defaults to custom reports; any other word prints the usage text
     * and returns 2.
     */
    private int doList()
    {
        final String type = nextStringArg("custom");
        if (type.equalsIgnoreCase("custom"))
            listCustomReports();
        else if (type.equalsIgnoreCase("builtin"))
            listBuiltinReports();
        else
        {
            printUsage();
            return 2;
        }

        return 0;
    }

    private int doRun()
    {
        final String reportRefName;

        final String type = nextStringArg(null);
        // hasMoreArgs makes sure a report name follows the type. Custom names become a path under
        // ~reports, and builtin names an absolute path under /defs/reports.
        if ("custom".equalsIgnoreCase(type) && hasMoreArgs())
            reportRefName = "~reports/" + nextStringArg(null);
        else if ("builtin".equalsIgnoreCase(type) && hasMoreArgs())
            reportRefName = "/defs/reports/" + nextStringArg(null);
        else
        {
            printUsage();
            return 2;
        }

        final String outputPath = nextStringArg(null);

        // A missing output file name ends in the usage text and return code 2.
        if (reportRefName == null || outputPath == null)
        {
            printUsage();
            return 2;
        }

        final CoreNode reportRunLocation = currentNode;
        CoreNode reportInstanceLocation = null;
        try
        {
            reportInstanceLocation = currentNode.evalToNode(reportRefName);
        }
        catch (CoreExpressionException e)
        {
            stderr.println("Error - could not find report named '" + reportRefName + "'");
            return 2;
        }

        // The output path is resolved against the product base directory rather than the working
        // directory.
        final File outputFile = new File(CJProduct.getBaseDir(), outputPath);

        try
        {
            final String filename = outputFile.getName().toLowerCase();
            // The extension is the lowercased text after the last dot, so "Out.PDF" gives "pdf". A
            // name with no dot makes lastIndexOf return -1, and the whole name becomes the
            // extension.
            final String extension = filename.substring(filename.lastIndexOf('.')+1);
            UIReportRunner.runReport(reportRunLocation, reportInstanceLocation, outputFile, extension);
        }
        catch (CJException e)
        {
            stderr.println("Error running report:" + e.getMessage());
            return 2;
        }

        // The size is reported in units of 1000 bytes, so a 2500-byte file prints "2.5 k". No
        // newline follows.
        stdout.printf("Report generated - '%s' (%.1f k)", outputFile.getAbsolutePath(), ((float) outputFile.length()) / 1000.f);
        return 0;
    }
    
    private void listCustomReports()
    {
        try
        {
            // If the location cannot be resolved, the method returns silently and prints nothing.
            final CoreNode customReportsLocation = currentNode.evalToNode("~reports");
            List<CoreNode> reports = customReportsLocation.getChildren();

            for (CoreNode next : reports)
                stdout.printf("\"%s\" (%s)\r\n", next.getDisplayName(), next.getReferenceName());
        }
        catch (CoreExpressionException e)
        {
            return;
        }
    }

    private void listBuiltinReports()
    {
        try
        {
            final CoreNode builtinReportsLocation = currentNode.evalToNode("/defs/reports");
            List<CoreNode> reports = builtinReportsLocation.getChildren();

            for (CoreNode next : reports)
                if (!next.getReferenceName().startsWith("~custom"))
                    stdout.printf("\"%s\" (%s)\r\n", next.getDisplayName(), next.getReferenceName());
        }
        catch (CoreExpressionException e)
        {
            return;
        }
    }

    private void printUsage()
    {
        stdout.println("Error, invalid syntax.  Proper usage is:");
        stdout.println(info.usage);
    }
}
