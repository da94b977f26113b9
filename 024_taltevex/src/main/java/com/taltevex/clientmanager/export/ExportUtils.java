package com.taltevex.clientmanager.export;

import com.taltevex.clientmanager.ClientManager;
import com.taltevex.clientmanager.model.Preferences;
import com.taltevex.clientmanager.model.SimpleDate;
import com.lowagie.text.BadElementException;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.FontFactory;
import com.lowagie.text.HeaderFooter;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.html.HtmlWriter;
import com.lowagie.text.rtf.RtfWriter2;
import com.lowagie.text.rtf.text.RtfTab;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * A package of static utility methods for assisting with creating
 * Exporters.
 */
public class ExportUtils
{
    /** Amount by which to indent paragraphs */
    public static final double INDENT_AMOUNT = 18;
    
    /** A bold heading */
    public static final Font HEADING_FONT
        = FontFactory.getFont(FontFactory.HELVETICA_BOLD,
                              20,
                              Font.BOLD);
    
    /** Date heading font */
    public static final Font DATE_HEADING_FONT
        = FontFactory.getFont(FontFactory.HELVETICA, 16);
    
    /** Bold subheading */
    public static final Font SUBHEADING_FONT
        = FontFactory.getFont(FontFactory.HELVETICA_BOLD,
                              14,
                              Font.BOLD);
    
    /** Therapist info font (appears just beneath heading) */
    public static final Font THERAPIST_INFO_FONT
        = FontFactory.getFont(FontFactory.HELVETICA, 9);
    
    /** Main font (notes) */
    public static final Font NOTES_FONT
        = FontFactory.getFont(FontFactory.HELVETICA, 12);
    
    /** Font for the footer */
    public static final Font FOOTER_FONT
        = FontFactory.getFont(FontFactory.HELVETICA, 9);
    
    /** Font for labels */
    public static final Font LABEL_FONT
        = FontFactory.getFont(FontFactory.HELVETICA_BOLD,
                              12,
                              Font.BOLD);
    
    /** Font for data */
    public static final Font DATA_FONT
        = FontFactory.getFont(FontFactory.COURIER, 10);
    
    /**
     * Center a Paragraph. Returns the Paragraph.
     */
    public static Paragraph center(Paragraph p)
    {
        p.setAlignment(Element.ALIGN_CENTER);
        
        return p;
    }
    
    /**
     * Justify a Paragraph. Returns the Paragraph.
     */
    public static Paragraph justify(Paragraph p)
    {
        p.setAlignment(Element.ALIGN_JUSTIFIED);
        
        return p;
    }
    
    /**
     * Shift a Paragraph to the right by amt (in points). Returns
     * the Paragraph.
     */
    public static Paragraph shiftLeftMargin(Paragraph p, double amt)
    {
        p.setIndentationLeft((float) amt);
        
        return p;
    }
    
    /**
     * Write a generic header.
     */
    public static void writeHeader(Document doc, String title, SimpleDate date)
        throws DocumentException, BadElementException
    {
        // Get the therapist's info
        final Preferences p = ClientManager.getPrefs();
        // The contact line is built only when a name is set; phone, fax and e-mail alone never
        // produce a line.
        String therapistInfo = "";        
        
        if (p.getName().length() != 0)
        {
            therapistInfo = p.getName();
            
            if (p.getPhoneNum().length() != 0)
                therapistInfo += " -- Phone: " + p.getPhoneNum();
                
            if (p.getFaxNum().length() != 0)
                therapistInfo += " -- Fax: " + p.getFaxNum();
                    
            if (p.getEmailAddr().length() != 0)
                therapistInfo += " -- E-Mail: " + p.getEmailAddr();
        }
        
        doc.add(center(
            new Paragraph(title, HEADING_FONT)
        ));
        
        if (date != null)
        {
            doc.add(center(
                new Paragraph(date.toString(), DATE_HEADING_FONT)
            ));
        }
        
        // An empty contact line is skipped rather than written as a blank centred paragraph.
        if (therapistInfo.length() != 0)
        {
            doc.add(center(
                new Paragraph(therapistInfo, THERAPIST_INFO_FONT)
            ));
        }
        
        // A single-space paragraph in the heading font leaves a heading-sized gap between the
        // header and the body.
        doc.add(center(
            new Paragraph(" ", HEADING_FONT)
        ));
    }
    
    /**
     * Write a standard signature line for the bottom of a form.
     */
    public static void writeSignatureLine(Document doc)
        throws DocumentException
    {
        // Get the therapist's info
        final Preferences prefs = ClientManager.getPrefs();
        
        String line = "________________________________________";
        String signature = prefs.getName();
        // The tab before "Date:" and the fixed underscore run keep the date next to the signature
        // line on the same row.
        String aftersig = "\tDate: " + (new SimpleDate()).toDateString();
        
        // Figure out the name
        if (prefs.getTitle() != null && !prefs.getTitle().equals(""))
            signature += ", " + prefs.getTitle();
        
        // Write a hunk of whitespace so it can be signed
        doc.add(new Paragraph(" ", NOTES_FONT));
        // Three blank paragraphs leave room for a handwritten signature above the line.
        doc.add(new Paragraph(" ", NOTES_FONT));
        doc.add(new Paragraph(" ", NOTES_FONT));
        
        // Write signature lines
        doc.add(new Paragraph(line + aftersig, LABEL_FONT));
        doc.add(new Paragraph(signature, NOTES_FONT));
        doc.add(new Paragraph("Provider No. (NPI): "
                              + prefs.getProviderNum(),
                             NOTES_FONT));
        doc.add(new Paragraph("Tax ID No.: " + prefs.getTaxID(),
                             NOTES_FONT));
        doc.add(new Paragraph("State Lic. No.: " + prefs.getLicenseNum(),
            NOTES_FONT));
        // An empty paragraph separates the identification numbers from the address block.
        doc.add(new Paragraph("", NOTES_FONT));
        doc.add(new Paragraph(prefs.getAddress(), NOTES_FONT));
        doc.add(new Paragraph("Phone: " + prefs.getPhoneNum(), NOTES_FONT));
        doc.add(new Paragraph("Fax: " + prefs.getFaxNum(), NOTES_FONT));
    }
    
    /**
     * Write an Exporter to a named file in Rich Text Format.
     *
     * @param exp Exporter that will write the client notes.
     * @param file File to which to write the Rich Text.
     *
     * @throws FileNotFoundException if the output file cannot
     * be opened.
     */
    public static void saveToRTF(Exporter exp, File file)
        throws IOException
    {
        Document doc = new Document(PageSize.LETTER);
        
        // The writer must be attached before the footer is set and before open, since setup and
        // open are only seen by writers already listening to the Document.
        RtfWriter2.getInstance(doc, new FileOutputStream(file));
        _setupDocument(doc, exp.getTitle());
        
        doc.open();
        
        try
        {
            exp.fillDocument(doc);
        }
        catch (Exception e)
        {
            // Any failure while filling, checked or unchecked, is rethrown as an IOException with
            // the original kept as its cause, so callers handle one exception type.
            IOException ex = new IOException(e.getMessage());
            ex.initCause(e);
            
            throw ex;
        }
        finally
        {
            // Closed whether filling succeeds or fails, so the output file is always released.
            doc.close();
        }
    }
    
    /**
     * Write an Exporter to a named file in HTML format.
     *
     * @param exp Exporter that will write the client notes.
     * @param file File to which to write the HTML.
     *
     * @throws FileNotFoundException if the output file cannot
     * be opened.
     */
    public static void saveToHTML(Exporter exp, File file)
        throws IOException
    {
        Document doc = new Document(PageSize.LETTER);
        
        // Same order as the RTF path: attach the writer, set the footer and metadata, then open.
        HtmlWriter.getInstance(doc, new FileOutputStream(file));
        _setupDocument(doc, exp.getTitle());
        
        doc.open();
        
        try
        {
            exp.fillDocument(doc);
        }
        catch (Exception e)
        {
            IOException ex = new IOException(e.getMessage());
            ex.initCause(e);
            
            throw ex;
        }
        finally
        {
            doc.close();
        }
    }
    
    /**
     * Do things to make this look like a Client Manager document.
     *
     * @param doc Document to set up.
     * @param title Document title.
     */
    private static void _setupDocument(Document doc, String title)
    {
        // The footer date is taken once, when setup runs, so a long export still shows the date it
        // started on.
        Phrase foottext 
                = new Phrase(
                             "Exported from Northwind Client Manager on "
                                    + (new SimpleDate()).toDateString()
                                    + " -- http://www.northwind.example/"
                                    + "\tPage ",
                             FOOTER_FONT);
                             
        // Right-aligned tab stop at the right margin (RTF tab)
        foottext.add(new RtfTab(doc.right() - doc.leftMargin(), 
                                2));
        
        // The empty second Phrase makes the page number follow the text rather than appear in the
        // middle of it.
        HeaderFooter footer = new HeaderFooter(foottext, new Phrase(""));
        
        doc.setFooter(footer);
        doc.addCreationDate();
        doc.addTitle(title);
    }
}
