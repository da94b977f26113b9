/*
 * Runs a report definition read from one file and writes the resulting PDF to another, as a manual
 * command that takes exactly two arguments. The input file feeds a ReportContext built for the
 * English locale and the current operator, with the output file as its PDF stream. Both streams
 * close when the try block ends, even if run throws.
 */
package com.callazo.green.web.command;

import com.callazo.green.common.CJIO;
import com.callazo.green.web.reports.enhancedreporting.ReportContext;
import com.callazo.green.web.servlets.lvl5.util.JscriptSimple;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Locale;

public class ReportPdf extends AbstractCommand
{

    @Override
    public int execute() throws Exception
    {
        ManualCommandContext context = (ManualCommandContext) commandContext;

        String[] args = context.getArgs().split(" +");
        // The split is on runs of spaces, so file names containing spaces or a leading space give
        // a count other than two and produce the syntax popup.
        if (args.length != 2) {
            context.list.addItem(new JscriptSimple("top.popup(\"" + CJIO.js("syntax is reportpdf infile outfile") + "\")"));
            return 2;
        }

        String inFileName = args[0];
        String outFileName = args[1];

        try (FileInputStream instream = new FileInputStream(inFileName);
             FileOutputStream outstream = new FileOutputStream(outFileName)) {

            ReportContext rptCtx = new ReportContext(instream, Locale.ENGLISH);
            rptCtx.setOperator(context.wbs.getOperator());
            rptCtx.setItextPdfDocumentOStream(outstream);
            rptCtx.run();
        }
        return 0;

    }
}
