/*
 * Command-line entry that picks a mode from the first argument: "custom" creates an
 * XmlReportLayout and sets its test data file, while "testsax" runs a cached XHTML file through
 * ReportContext to produce a PDF file. The opened streams are also held in locals so the finally
 * block can close them.
 */
package com.callazo.green.web.reports.enhancedreporting;

import com.callazo.green.common.CJException;
import com.callazo.green.common.FileHelper;
import com.callazo.green.web.reports.enhancedreporting.layout.XmlReportLayout;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;

/**
 * Command-line driver for manually exercising report generation.
 */
public class ReportTestDriver
{



    public static void main(String args[])
    {
        ReportContext rptCtx = null;
        FileInputStream fis = null;
        FileOutputStream pdfOs = null;
        FileOutputStream xhtmlOs = null;
        try
        {
            // With no arguments, args[0] throws ArrayIndexOutOfBoundsException, which the
            // Throwable handler rethrows wrapped in RuntimeException.
            if(args[0].equalsIgnoreCase("custom"))
            {
            /* Build the report */
                XmlReportLayout customReportDefinition = new XmlReportLayout();
                customReportDefinition.setTestdataFile("psupointsTINY.xml");
            }
            else if (args[0].equalsIgnoreCase("testsax"))
            {
                FileInputStream fiss = new FileInputStream("xhtmlTestdat.xhtml");
                fis = fiss;
                FileOutputStream foss = new FileOutputStream("xhtmlTestdat.pdf");
                pdfOs = foss;
                // The stream-and-locale constructor sets the intermediate stream, so run() parses
                // the XHTML directly into the formatter instead of building a CORE query.
                rptCtx = new ReportContext(fiss, Locale.ENGLISH);
                // The PDF handler must be attached before run(), or the formatter's output has
                // nowhere to go.
                rptCtx.setItextPdfDocumentOStream(foss);
                if (rptCtx != null)
                {
                    rptCtx.run();
                }
                // fis and pdfOs alias these streams, so the finally block still closes them if
                // run() throws first.
                FileHelper.closeQuiet(fiss);
                FileHelper.closeQuiet(foss);
            }
        } catch (CJException e)
        {
            throw new RuntimeException(e);
        } catch (FileNotFoundException e)
        {
            throw  new RuntimeException(e);
        }
        catch (Throwable e)
        {
            throw new RuntimeException(e);
        } finally
        {
            try
            {
                if (fis != null)
                    fis.close();
            } catch (IOException e)
            {

            }
            try
            {
                if (pdfOs != null)
                    pdfOs.close();
            } catch (IOException e)
            {

            }
            try
            {
                if (xhtmlOs != null)
                    xhtmlOs.close();
            } catch (IOException e)
            {

            }

        }
    }
}
