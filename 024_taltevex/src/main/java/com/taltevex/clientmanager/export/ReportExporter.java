package com.taltevex.clientmanager.export;

import com.taltevex.clientmanager.model.Client;
import com.taltevex.clientmanager.model.Report;
import com.taltevex.clientmanager.model.SimpleDate;
import com.lowagie.text.BadElementException;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Paragraph;

/**
 * Abstract Exporter for Reports.
 */
public abstract class ReportExporter implements Exporter
{
    private Report _report;
    
    /**
     * Create a ReportExporter to handle a Report.
     *
     * @param r Report to handle.
     */
    protected ReportExporter(Report r)
    {
        _report = r;
    }
    
    /**
     * Get the Report.
     */
    public Report getReport()
    {
        return _report;
    }
    
    /**
     * Returns the title of the report.
     */
    public String getTitle()
    {
        return _report.getTitle();
    }
    
    /**
     * Fill an iText Document with this Report's data.
     */
    public void fillDocument(Document doc)
            throws DocumentException,
                   BadElementException
    {
        // Get a few things from the report.
        Client client = _report.getClient();
        // The date may be null; writeHeader then leaves the date line out.
        SimpleDate date = _report.getDate();
        
        // The client's name is written above the standard header, so it appears before the report
        // title.
        doc.add(ExportUtils.center(
            new Paragraph(client.getName(), ExportUtils.HEADING_FONT)
        ));
        
        ExportUtils.writeHeader(doc, getTitle(), date);
        // The full body is used here; the abbreviated body is only reached through
        // fillWithFullBody or a direct call from a subclass.
        fillWithFullBody(doc);
    }
    
    /**
     * Fill a document with this Report's data, including information
     * like Sessions that can get very long. This base implementation
     * calls fillWithAbbreviatedBody and then adds the notes if the
     * Report asks for them.
     *
     * @param doc The Document to fill (opened).
     *
     * @throws DocumentException if there was a problem creating
     * or setting up the Document.
     * @throws BadElementException if the caller tried to do something
     * stupid on the Document with input from this method.
     */
    public void fillWithFullBody(Document doc)
            throws BadElementException, DocumentException
    {
        fillWithAbbreviatedBody(doc);
        
        // Print notes if reqd
        if (_report.getPrintNotes())
        {
            // A blank line in the subheading font separates the notes from the body written before
            // them.
            doc.add(new Paragraph(" ", ExportUtils.SUBHEADING_FONT));
            doc.add(new Paragraph("Notes:", ExportUtils.SUBHEADING_FONT));
            // The notes are indented by INDENT_AMOUNT points, 18 points, which is a quarter inch.
            doc.add(ExportUtils.shiftLeftMargin(new Paragraph(_report.getNotes(),
                                                  ExportUtils.NOTES_FONT),
                                    ExportUtils.INDENT_AMOUNT));
        }
    }
    
    /**
     * Fill a document with this Report's data, excluding information
     * like Sessions that can get very long.
     *
     * @param doc The Document to fill (opened).
     *
     * @throws DocumentException if there was a problem creating
     * or setting up the Document.
     * @throws BadElementException if the caller tried to do something
     * stupid on the Document with input from this method.
     */
    abstract public void fillWithAbbreviatedBody(Document doc)
            throws BadElementException, DocumentException;
}
