/*
 * Turns a stream of start, end and text calls into an iText PDF. Each start pushes its construct
 * onto parentStack, and each end pops it and adds it to the construct beneath, or to the document
 * when the stack is empty. A table is pushed as a PendingTable that collects column widths and
 * becomes a PdfPTable at the first call that needs one: the end of its colgroup, a row, a cell or
 * its end. The document opens on the first table or top-level element, so the page must be set
 * before that; close must come last.
 */
package com.callazo.green.web.reports.enhancedreporting.pdf;

import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTrace;
import com.callazo.green.report.layout.attributes.ReportAttributes;

import com.lowagie.text.Chunk;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.Image;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfWriter;

import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Stack;

/**
 * Builds a PDF of a rendered report, element by element as PdfDocumentHandler reads the report's
 * XHTML: tables (their columns from the colgroup's widths), cells, paragraphs and phrases with
 * their fonts and styles, images from the webroot. The page (size, orientation, margins) comes from
 * the report's page element, the default font from its style; the data table ("dataTable") gets
 * its outer border and the page footer from PdfPTableBorder.
 */
public class PdfDocument
{
    private static final CJTrace trace = new CJTrace(PdfDocument.class);

    /** The open constructs, innermost on top: tables (or a table whose columns are not read yet), cells, paragraphs, phrases. */
    public Stack parentStack = new Stack();

    private final Document document;
    private final PdfWriter writer;
    private final Locale locale;
    /**
     * Made in open(); startTable opens the document before pushing any table, so realizeTable
     * always finds it set.
     */
    private PdfPTableBorder tableBorder;
    private final Properties defaultFont = new Properties();
    /**
     * Nesting depths, not flags: each start adds one and each end takes one, so nested bold stays
     * bold until the outer end.
     */
    private int bold = 0;
    private int underline = 0;
    /**
     * While a style block is open, receiveText collects its text here instead of adding it to the
     * page.
     */
    private boolean inStyle = false;
    private final StringBuilder styleText = new StringBuilder();

    /** A table whose columns are still being read (its colgroup). */
    private static class PendingTable
    {
        final ReportAttributes attributes;
        final List<Float> widths = new ArrayList<Float>();

        PendingTable(ReportAttributes attributes)
        {
            this.attributes = attributes;
        }
    }

    public PdfDocument(OutputStream out, Locale locale)
    {
        this.locale = locale;
        // Letter with 36 pt (half inch) margins; setPageSize replaces both before the document
        // opens.
        document = new Document(PageSize.LETTER, 36, 36, 36, 36);
        try
        {
            // The DocumentException is rethrown unchecked so the constructor need not declare it.
            writer = PdfWriter.getInstance(document, out);
        }
        catch (DocumentException e)
        {
            throw new IllegalStateException("Cannot write a PDF: " + e.getMessage(), e);
        }
    }

    private void open()
    {
        if (!document.isOpen())
        {
            document.open();
            // the border's page footer draws on the open document's content
            tableBorder = new PdfPTableBorder(writer, locale);
        }
    }

    /**
     * A number in the page's units becomes points at 72 per inch, with centimetres divided by 2.54
     * first: "21" in cm gives 21 / 2.54 * 72 ≈ 595.3. A missing or blank value gives the default,
     * e.g. 8.5 in gives 612. A value that is no plain number goes to
     * PdfStyleMapper.convertToPoints.
     */
    private static float points(Properties page, String name, String units, float defaultInches)
    {
        String value = page.getProperty(name);
        if (value == null || value.trim().length() == 0)
            return defaultInches * 72f;
        try
        {
            float number = Float.parseFloat(value.trim());
            return "cm".equalsIgnoreCase(units) ? number / 2.54f * 72f : number * 72f;
        }
        catch (NumberFormatException e)
        {
            return PdfStyleMapper.convertToPoints(value.trim());
        }
    }

    /** The page of the report (width, height, orientation, margins, in its units); before the first content. */
    public void setPageSize(ReportAttributes attributes)
    {
        // Once the document is open its page is fixed, so a later page element is ignored.
        if (document.isOpen())
            return;
        Properties page = attributes.getExpandedProperties();
        String units = page.getProperty("units", "in");
        Rectangle size = new Rectangle(points(page, "width", units, 8.5f), points(page, "height", units, 11f));
        // rotate swaps width and height: 612 x 792 becomes 792 x 612.
        if ("landscape".equalsIgnoreCase(page.getProperty("orientation")))
            size = size.rotate();
        document.setPageSize(size);
        // iText takes the margins as left, right, top, bottom; each defaults to half an inch (36
        // pt).
        document.setMargins(points(page, "leftMargin", units, 0.5f), points(page, "rightMargin", units, 0.5f),
                points(page, "topMargin", units, 0.5f), points(page, "bottomMargin", units, 0.5f));
    }

    public void startStyle(ReportAttributes attributes)
    {
        inStyle = true;
        styleText.setLength(0);
    }

    /** The report's default font: the properties of the style's ".defaultFont" rule. */
    public void endStyle()
    {
        inStyle = false;
        String text = styleText.toString();
        // Only the text between the first "{" and the next "}" is read, whatever its selector.
        // ".defaultFont { font-family: Arial; font-size: 9pt }" sets font-family to Arial and
        // font-size to 9pt. Pieces without a colon, or with nothing before it, are skipped.
        int start = text.indexOf('{');
        int end = text.indexOf('}', start + 1);
        // With no complete block, the default font keeps what it had.
        if (start < 0 || end < 0)
            return;
        for (String property : text.substring(start + 1, end).split(";"))
        {
            int colon = property.indexOf(':');
            if (colon > 0)
                defaultFont.setProperty(property.substring(0, colon).trim(), property.substring(colon + 1).trim());
        }
    }

    private Font font(ReportAttributes attributes)
    {
        Properties properties = attributes.getExpandedProperties();
        // The current bold and underline depths override the element's own weight and decoration.
        if (bold > 0)
            properties.setProperty("font-weight", "bold");
        if (underline > 0)
            properties.setProperty("text-decoration", "underline");
        return new PdfFontMapper(defaultFont, properties, locale).getFont();
    }

    public void startTable(ReportAttributes attributes)
    {
        open();
        // The column count is not known yet, so the iText table is made later by realizeTable.
        parentStack.push(new PendingTable(attributes));
    }

    public void startColumnGrouping(ReportAttributes attributes)
    {
    }

    public void startColumn(ReportAttributes attributes)
    {
        // A column that comes once the table is already real, or outside any table, adds no width.
        if (!parentStack.isEmpty() && parentStack.peek() instanceof PendingTable)
        {
            String width = attributes.getExpandedProperties().getProperty("width", "1in");
            // A width that converts to 0 or less counts as one inch (72 pt). With the 100% table
            // width these are proportions: 72 and 144 give one third and two thirds of the page.
            float points = PdfStyleMapper.convertToPoints(width);
            ((PendingTable) parentStack.peek()).widths.add(Float.valueOf(points > 0 ? points : 72f));
        }
    }

    public void endColumn()
    {
    }

    public void endColumnGrouping()
    {
        realizeTable();
    }

    /** Makes the iText table of a table whose columns are known now (one column when it gave none). */
    private PdfPTable realizeTable()
    {
        // The call can be repeated: a real table on top is returned as it is. When a cell,
        // paragraph or nothing is on top, it returns null, so callers must check.
        if (parentStack.isEmpty())
            return null;
        if (parentStack.peek() instanceof PdfPTable)
            return (PdfPTable) parentStack.peek();
        if (!(parentStack.peek() instanceof PendingTable))
            return null;
        PendingTable pending = (PendingTable) parentStack.pop();
        // PdfPTable needs at least one column, so a table with no column elements gets one column
        // and no widths.
        int columns = Math.max(1, pending.widths.size());
        PdfPTable table = new PdfPTable(columns);
        table.setWidthPercentage(100);
        if (!pending.widths.isEmpty())
        {
            float[] widths = new float[columns];
            for (int i = 0; i < columns; i++)
                widths[i] = pending.widths.get(i).floatValue();
            try
            {
                table.setWidths(widths);
            }
            catch (DocumentException e)
            {
                // Logged rather than thrown, so the table is still pushed and used.
                trace.error("Bad column widths", e);
            }
        }
        table.getDefaultCell().setBorderWidth(0);
        // Only the table with id "dataTable" gets the border and footer event.
        if ("dataTable".equals(pending.attributes.getExpandedProperties().getProperty("id")) && tableBorder != null)
            table.setTableEvent(tableBorder);
        // The real table takes the pending one's place, so later cells and endTable find it on
        // top.
        parentStack.push(table);
        return table;
    }

    public void startRow(int row)
    {
        // A row forces the table to exist even when the report gave no colgroup.
        realizeTable();
    }

    public void endRow(int row)
    {
    }

    public void startCell(ReportAttributes attributes)
    {
        // The table must be real before the cell goes on top of it, because with a cell on top
        // realizeTable returns null.
        realizeTable();
        PdfPCell cell = new PdfPCell();
        Properties style = attributes.getExpandedProperties();
        // The border is "border-width" when given, otherwise 0.5 pt; padding is always 2 pt.
        cell.setBorderWidth(style.containsKey("border-width") ? PdfStyleMapper.convertToPoints(style.getProperty("border-width")) : 0.5f);
        cell.setPadding(2);
        // The copy drops "width" and adds "align" and "valign" from the CSS alignments for
        // PdfStyleMapper; the cell's own style properties are not edited.
        Properties mapped = new Properties();
        mapped.putAll(style);
        mapped.remove("width");
        if (style.containsKey("text-align"))
            mapped.setProperty("align", style.getProperty("text-align"));
        if (style.containsKey("vertical-align"))
            mapped.setProperty("valign", style.getProperty("vertical-align"));
        new PdfStyleMapper(mapped).map(cell);
        parentStack.push(cell);
    }

    public void endCell()
    {
        if (parentStack.isEmpty() || !(parentStack.peek() instanceof PdfPCell))
            return;
        // The cell is popped first so the table beneath it is on top when it is added.
        PdfPCell cell = (PdfPCell) parentStack.pop();
        PdfPTable table = realizeTable();
        if (table != null)
            table.addCell(cell);
    }

    /** Opens a paragraph; true, its text is kept. */
    public Boolean startParagraph(ReportAttributes attributes)
    {
        // The font is fixed here, so a bold that starts after the paragraph opens does not reach
        // its text.
        Paragraph paragraph = new Paragraph("", font(attributes));
        Properties style = attributes.getExpandedProperties();
        if (style.containsKey("text-align"))
            paragraph.setAlignment(style.getProperty("text-align"));
        parentStack.push(paragraph);
        return Boolean.TRUE;
    }

    public void endParagraph()
    {
        if (!parentStack.isEmpty() && parentStack.peek() instanceof Paragraph)
            addToParent((Element) parentStack.pop());
    }

    public void startPhrase()
    {
        // The phrase's font is the default font plus the current bold and underline depth; its
        // chunks keep it, so bold must start before the phrase.
        parentStack.push(new Phrase("", font(ReportAttributes.emptyAttributes)));
    }

    public void endPhrase()
    {
        if (!parentStack.isEmpty() && parentStack.peek() instanceof Phrase)
            addToParent((Element) parentStack.pop());
    }

    public void startBold()
    {
        bold++;
    }

    public void endBold()
    {
        bold--;
    }

    public void startUnderline()
    {
        underline++;
    }

    public void endUnderline()
    {
        underline--;
    }

    /** An image of the webroot (by its path there); left out when it cannot be read. */
    public void startImage(String name, ReportAttributes attributes)
    {
        if (name == null)
            return;
        try
        {
            // The image is read from the product's base directory under "webroot"; any failure,
            // such as a missing file, is logged and the image is left out.
            Image image = Image.getInstance(new File(new File(CJProduct.getBaseDir(), "webroot"), name).getPath());
            new PdfStyleMapper(attributes.getExpandedProperties()).map(image);
            addToParent(image);
        }
        catch (Exception e)
        {
            trace.error("Cannot put image " + name + " into the PDF", e);
        }
    }

    public void endImage()
    {
    }

    /** Text of the current paragraph, phrase or cell (the style's text is the default font). */
    public void receiveText(String text)
    {
        if (inStyle)
        {
            styleText.append(text);
            return;
        }
        if (parentStack.isEmpty())
            return;
        Object top = parentStack.peek();
        // In iText a Paragraph is a Phrase, so text in a paragraph or a phrase becomes a chunk in
        // that one's font. Text directly in a cell becomes a new paragraph, and whitespace-only
        // text there is dropped; text with a table on top is not added.
        if (top instanceof Phrase)
            ((Phrase) top).add(new Chunk(text, ((Phrase) top).font()));
        else if (top instanceof PdfPCell && text.trim().length() > 0)
            ((PdfPCell) top).addElement(new Paragraph(text, font(ReportAttributes.emptyAttributes)));
    }

    public void endTable()
    {
        PdfPTable table = realizeTable();
        if (table == null)
            return;
        // realizeTable leaves the table on the stack, so it is popped here before it is added to
        // its parent.
        parentStack.pop();
        addToParent(table);
    }

    private void addToParent(Element element)
    {
        Object parent = parentStack.isEmpty() ? null : parentStack.peek();
        if (parent instanceof PdfPCell)
        {
            ((PdfPCell) parent).addElement(element);
        }
        else if (parent instanceof Phrase)
        {
            ((Phrase) parent).add(element);
        }
        else if (parent == null)
        {
            try
            {
                // A top-level paragraph or image before any table still opens the document first.
                open();
                document.add(element);
            }
            catch (DocumentException e)
            {
                trace.error("Cannot add to the PDF", e);
            }
        }
    }

    public void close()
    {
        try
        {
            open();
            // A report that filled nothing past the first page gets an empty chunk, so the
            // document has content when iText closes it.
            if (writer.getPageNumber() <= 1 && document.isOpen())
                document.add(new Chunk(""));
        }
        catch (DocumentException e)
        {
            trace.error("Cannot finish the PDF", e);
        }
        // Outside the try, so the document is closed even when the last add failed.
        document.close();
    }
}
