/*
 * Draws an outline around each PDF table segment and writes a "page x of y" footer on every page.
 * The writer calls tableLayout once per table segment laid out. It calls onStartPage, onEndPage
 * and onCloseDocument as pages open and close. All of these share this one rectangle and a few
 * flags. setInFragment marks when a table runs across pages, so a segment can drop its top or
 * bottom edge and the page end can draw the closing bottom line. The total page count goes into a
 * shared template when the document closes, so every footer shows it.
 */
package com.callazo.green.web.reports.enhancedreporting.pdf;

import com.callazo.green.common.CJTrace;
import com.callazo.green.common.PropertyResource;
import com.lowagie.text.Document;
import com.lowagie.text.Font;
import com.lowagie.text.FontFactory;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfPTableEvent;
import com.lowagie.text.pdf.PdfPageEvent;
import com.lowagie.text.pdf.PdfTemplate;
import com.lowagie.text.pdf.PdfWriter;

import java.awt.Color;
import java.util.Locale;

/**
 * Responsable for creating the borders around tables. Supports multi-page/fragmented tables
 * by adding left, right borders to each table fragment.
 *
 */
public class PdfPTableBorder extends Rectangle implements PdfPTableEvent, PdfPageEvent
{
    private static final CJTrace trace = new CJTrace(PdfPTableBorder.class);

    /**
     * True while a table is being split across pages; set through setInFragment and read by both
     * tableLayout and onEndPage.
     */
    private boolean inFragment = false;
    /**
     * Set at each page start and cleared when a fragment begins, so tableLayout can tell whether
     * the segment is still on the page where the fragment started.
     */
    private boolean seenNewPage = false;
    /**
     * True until the first tableLayout call on a page; later segments on the same page drop their
     * top edge.
     */
    private boolean firstSegmentOnPage = true;
    /**
     * Placeholder drawn into every footer; it is written only at document close, when the total is
     * known.
     */
    private PdfTemplate template;
    
    PdfWriter writer;
    BaseFont bf;
    PropertyResource langResource;

    /**
     * Registers itself for page events, so the footer and fragment callbacks fire without further
     * wiring; the base font is reused for all footer text at 8 points.
     */
    public PdfPTableBorder(PdfWriter writer, Locale locale) {
        super(0, 0, 0, 0);
        langResource = new PropertyResource(locale, "main");
        this.writer = writer;
        this.template = writer.getDirectContentUnder().createTemplate(50, 50);
        writer.setPageEvent(this);
        
        Font font = FontFactory.getFont("Helvetica", 8, Font.BOLD, Color.BLACK);
        bf = font.getBaseFont();
    }

    /**
     * Entering a fragment clears seenNewPage, so the segment on the current page counts as the
     * fragment's first segment.
     */
    public void setInFragment(boolean in) {
        this.inFragment = in;
        if (inFragment) {
            seenNewPage = false;
        }
    }

    /**
     * widths[0] holds the column edge x positions of the first row and heights the row line y
     * positions, so the first and last entries give the outer box. Each edge is pushed outward by
     * its border width: left edge 36 with left border width 1 gives a rectangle left of 35.
     */
    public void tableLayout(PdfPTable table, float[][] widths, float[] heights, int headerRows, int rowStart, PdfContentByte[] canvases) {
        if (widths.length > 0) {
            int numCols = widths[0].length - 1;
            int numRows = heights.length - 1;

            if (trace.detail) {
                trace.info("tableLayout - left:" + widths[0][0] + " right:" + widths[0][numCols] + " top:" + heights[0] + " bottom:" + heights[numRows]);
            }
            
            // Start from a full box each call, since side flags cleared for the previous segment
            // persist on this shared rectangle.
            setBorder(Rectangle.LEFT | Rectangle.RIGHT | Rectangle.TOP | Rectangle.BOTTOM);
            // If we are in the middle of a table fragment, don't draw the top or bottom
            if (inFragment) {
                // The top edge is dropped only while no new page has started since the fragment
                // began and the table skips its first header.
                if (!seenNewPage && table.isSkipFirstHeader()) {
                    disableBorderSide(TOP);
                }
                disableBorderSide(BOTTOM);
            }
            // Later segments on one page join the segment above, so only the first keeps a top
            // edge.
            if (!firstSegmentOnPage) {
                disableBorderSide(TOP);
            }
            // Set the appropriate borders based on the limits on the current PdfCanvases
            setLeft(widths[0][0] - getBorderWidthLeft());
            setRight(widths[0][numCols] + getBorderWidthRight());
            setTop(heights[0] + getBorderWidthTop());
            setBottom(heights[numRows] - getBorderWidthBottom());
            if (trace.detail) {
                trace.info("Writing border for:" + rectangleToString(this));
            }
            canvases[PdfPTable.LINECANVAS].rectangle(this);
        }
        // Reached even when widths is empty, so an empty layout still uses up the page's
        // first-segment slot.
        firstSegmentOnPage = false;
    }

    public void onStartPage(PdfWriter writer, Document document) {
        seenNewPage = true;
        firstSegmentOnPage = true;

        if (trace.detail) {
            trace.info("Start Page");
        }
    }

    public void onEndPage(PdfWriter writer, Document document) {
        if (trace.detail) {
            trace.info("End Page");
        }
        // A fragment still open at the page end gets only a bottom line, drawn with the bounds
        // left by the most recent tableLayout call.
        if (inFragment) {
            setBorder(0);
            enableBorderSide(BOTTOM);
            writer.getDirectContent().rectangle(this);
            if (trace.detail) {
                trace.info("Writing Fragment rectangle:" + rectangleToString(this));
            }
        }
      
        PdfContentByte cb = writer.getDirectContentUnder();
        String text = langResource.lookup("page_x_of_y", String.valueOf(writer.getPageNumber()));
        
        // numberlen reserves room for a two-digit total so text plus total sit centred; with left
        // 36, right 576, len 60 and numberlen 9, x = (540 - 69) / 2 + 36 = 271.5, and the baseline
        // sits 8 points below the bottom margin.
        float len = bf.getWidthPoint(text + " ", 8);
        float numberlen = bf.getWidthPoint("22", 8);
        float footerBaseline = document.bottom() - 8;
        float footerXPos = ((document.right() - document.left() - len - numberlen) / 2) + document.left();
        
        cb.beginText();
        cb.setFontAndSize(bf, 8);
        cb.setTextMatrix(footerXPos, footerBaseline);
        cb.showText(text);
        cb.endText();
        // The total page count is filled into this template when the document closes
        cb.addTemplate(template, footerXPos + len, footerBaseline);
    }

    public void onOpenDocument(PdfWriter writer, Document document) {

    }

    /**
     * Writes the writer's page number minus one into the shared template, so every footer already
     * placed shows the same total.
     */
    public void onCloseDocument(PdfWriter writer, Document document) {
        template.beginText();
        template.setFontAndSize(bf, 8);
        template.showText(String.valueOf(writer.getPageNumber() - 1));
        template.endText();
    }
    
    public void onParagraph(PdfWriter writer, Document document, float paragraphPosition) {

    }

    public void onParagraphEnd(PdfWriter writer, Document document, float paragraphPosition) {

    }

    public void onChapter(PdfWriter writer, Document document, float paragraphPosition, Paragraph title) {

    }

    public void onChapterEnd(PdfWriter writer, Document document, float paragraphPosition) {

    }

    public void onSection(PdfWriter writer, Document document, float paragraphPosition, int depth, Paragraph title) {

    }

    public void onSectionEnd(PdfWriter writer, Document document, float paragraphPosition) {

    }

    public void onGenericTag(PdfWriter writer, Document document, Rectangle rect, String text) {

    }
    
    /**
     * Builds a trace string of the bounds and per-side border widths.
     */
    private String rectangleToString(Rectangle rectangle) {
        StringBuffer result = new StringBuffer(100);
        result.append("border:"); result.append(rectangle.border()); result.append("; ");
        result.append("left:"); result.append(rectangle.left()); result.append("; ");
        result.append("right:"); result.append(rectangle.right()); result.append("; ");
        result.append("top:"); result.append(rectangle.top()); result.append("; ");
        result.append("bottom:"); result.append(rectangle.bottom()); result.append("; ");
        result.append("border-width:"); result.append(rectangle.borderWidth()); result.append("; ");
        result.append("border-width-left:"); result.append(rectangle.getBorderWidthLeft()); result.append("; ");
        result.append("border-width-right:"); result.append(rectangle.getBorderWidthRight()); result.append("; ");
        result.append("border-width-top:"); result.append(rectangle.getBorderWidthTop()); result.append("; ");
        result.append("border-width-bottom:"); result.append(rectangle.getBorderWidthBottom()); result.append("; ");
        
        return result.toString();
    }
}
