/*
 * Writes a report as HTML by sending the same SAX events to every registered ContentHandler, in
 * list order. Handlers are added with setHandler or setHandlerList before start, which opens html,
 * a style block and body. The table, row, cell, header, block and paragraph methods then emit
 * element events, and close ends body and html. Callers must pair each open with its matching
 * close, since nothing here tracks nesting. A SAXException from one handler stops the loop and is
 * rethrown as CJException, so handlers later in the list miss that event.
 */
package com.callazo.green.web.reports.enhancedreporting.renderer;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJTrace;
import com.callazo.green.report.layout.ReportLayoutDefinition;
import com.callazo.green.report.layout.attributes.ReportAttributes;
import com.callazo.green.web.reports.enhancedreporting.ReportContext;
import com.callazo.green.web.reports.enhancedreporting.layout.XmlReportLayout;
import com.callazo.green.web.reports.enhancedreporting.util.ColumnWidthMetric;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

public class Renderer {
    private static final CJTrace trace = new CJTrace(Renderer.class);

    /**
     * Every event goes to each handler here in list order; setHandlerList swaps in the caller's
     * own list object.
     */
    List handlers = new ArrayList();
    /**
     * Used only by addImage, to register the image and build its source address.
     */
    private ReportContext reportContext;

    /**
     * Element names used as both local name and qualified name when no namespace is given.
     */
    public final static String HTML = "html";
    public final static String TABLE = "table";
    public final static String BODY = "body";
    public final static String COLGROUP = "colgroup";
    public final static String COL = "col";
    public final static String TR = "tr";
    public final static String TD = "td";
    public final static String DIV = "div";
    public final static String SPAN = "span";
    public final static String BR = "br";
    public final static String THEAD = "thead";
    public final static String TH = "th";

    public final static String STYLE = "style";
    public final static String IMG = "img";
    public final static String SCRIPT = "script";

    /**
     * Emitted in the "cjv" namespace, so their qualified names become "cjv:reportPage" and
     * "cjv:reportFont".
     */
    public final static String REPORTPAGE ="reportPage";
    public final static String REPORTFONT ="reportFont";


    public Renderer(ReportContext context) {
        reportContext = context;
    }

    /**
     * Appends rather than replaces; a handler added after start never receives the opening html
     * and body events.
     */
    public void setHandler(ContentHandler saxHandler) {
        handlers.add(saxHandler);
    }

    /**
     * Replaces the whole list, dropping any handlers added earlier with setHandler.
     */
    public void setHandlerList(List handlerList) {
        handlers = handlerList;
    }

    public List getHandlerList() {
        return handlers;
    }

    // initialize the rendering engine
    public void start(ReportLayoutDefinition layoutInfo) throws CJException {
        // If the properties hold no STYLE entry, getProperty returns null and the rule gets no
        // extra declarations.
        Object defaultStyle = layoutInfo.getDefaultFontAttrs().getAttributesAsProperties().getProperty(STYLE);
        // With a STYLE property of "font-size:10pt;" the rule becomes ".defaultFont {
        // word-wrap:break-word;font-size:10pt; }"; the value is written without CJIO.xml escaping.
        String styleContent = ".defaultFont { word-wrap:break-word;"
                + (defaultStyle == null ? "" : (String) defaultStyle) + " }";

        // Each handler receives the full opening sequence before the next handler gets any of it.
        for (int i = 0; i < handlers.size(); i++) {
            ContentHandler handler = (ContentHandler) handlers.get(i);
            try {
                handler.startDocument();
                handler.startElement("", HTML, HTML, ReportAttributes.emptyAttributesImpl);

                handler.startElement("", STYLE, STYLE, ReportAttributes.emptyAttributesImpl);
                handler.characters(styleContent.toCharArray(), 0, styleContent.length());
                handler.endElement("", STYLE, STYLE);

                // Body and html stay open here; close ends them, so every content call must come
                // between start and close.
                handler.startElement("", BODY, BODY, ReportAttributes.emptyAttributesImpl);

            } catch (SAXException e) {
                trace.error("start(): " + e.getStackTrace());
                // Only the message of the SAXException is carried into the CJException.
                throw new CJException(e.getMessage());
            }
        }

    }

    // shutdown the rendering engine
    public void close() throws CJException {
        // Mirrors start in reverse order; any table, row or cell still open is not closed here.
        for (int i = 0; i < handlers.size(); i++) {
            ContentHandler handler = (ContentHandler) handlers.get(i);
            try {
                handler.endElement("", BODY, BODY);
                handler.endElement("", HTML, HTML);
                handler.endDocument();
            } catch (SAXException e) {
                trace.error("start(): " + e.getStackTrace());
                throw new CJException(e.getMessage());
            }
        }

    }

    // page
    public void setPageLayout(ReportLayoutDefinition layoutInfo) throws CJException {

        // Page settings travel as attributes on an empty element, so handlers read them from the
        // start event alone.
        ReportAttributes layoutAttrs = new ReportAttributes();

        layoutAttrs.stuffAttribute("format", layoutInfo.getPageFormat());
        layoutAttrs.stuffAttribute("height", layoutInfo.getPageheight());
        layoutAttrs.stuffAttribute("width", layoutInfo.getPageWidth());
        layoutAttrs.stuffAttribute("orientation", layoutInfo.getPageOrientation());
        layoutAttrs.stuffAttribute("topMargin", layoutInfo.getTopMargin());
        layoutAttrs.stuffAttribute("bottomMargin", layoutInfo.getBottomMargin());
        layoutAttrs.stuffAttribute("leftMargin", layoutInfo.getLeftMargin());
        layoutAttrs.stuffAttribute("rightMargin", layoutInfo.getRightMargin());
        layoutAttrs.stuffAttribute("units", layoutInfo.getUnits());

        // Produces a start and end event named "cjv:reportPage" with no content between them.
        startElement("cjv", REPORTPAGE, layoutAttrs);
        endElement("cjv", REPORTPAGE);
    }

    // font
    public void setPageFont(XmlReportLayout layoutInfo) throws CJException {

        ReportAttributes fontAttrs = new ReportAttributes();

        // The font settings are sent the same way as the page layout, as attributes on an empty
        // "cjv:reportFont" element.
        fontAttrs.stuffAttribute("font-family", layoutInfo.getFontFamily());
        fontAttrs.stuffAttribute("font-size", layoutInfo.getFontSize());
        fontAttrs.stuffAttribute("font-style", layoutInfo.getFontStyle());
        fontAttrs.stuffAttribute("color", layoutInfo.getFontColor());
        fontAttrs.stuffAttribute("isDefault", layoutInfo.getFontIsDefault());
        fontAttrs.stuffAttribute("embedded", layoutInfo.getFontIsEmbedded());

        startElement("cjv", REPORTFONT, fontAttrs);
        endElement("cjv", REPORTFONT);
    }

    // add text
    public Renderer addText(String textToAdd) throws CJException {

        // All text added here passes through CJIO.xml before any handler sees it.
        characters(CJIO.xml(textToAdd));

        // Returning this lets calls chain, for example openCell().addText(value).closeCell().
        return this;
    }

    // hand the text to every handler as it is
    private void characters(String text) throws CJException {
        for (int i = 0; i < handlers.size(); i++) {
            ContentHandler handler = (ContentHandler) handlers.get(i);
            try {
                // The whole string is passed as one characters event with offset 0 and its full
                // length.
                handler.characters(text.toCharArray(), 0, text.length());
            } catch (SAXException e) {
                trace.error("start(): " + e.getStackTrace());
                throw new CJException(e.getMessage());
            }
        }
    }

    private void startElement(String namespace, String element, ReportAttributes attrs) throws CJException {
        for (int i = 0; i < handlers.size(); i++) {
            ContentHandler handler = (ContentHandler) handlers.get(i);
            try {
                // The qName is namespace + ":" + element, or the plain element name when the
                // namespace is empty.
                handler.startElement(namespace, element,
                        namespace.length() == 0 ? element : namespace + ":" + element, attrs.getAttributes());
            } catch (SAXException e) {
                trace.error("start(): " + e.getStackTrace());
                throw new CJException(e.getMessage());
            }
        }
    }

    private void startElement(String element, ReportAttributes attrs) throws CJException {
        startElement("", element, attrs);
    }

    private void endElement(String element) throws CJException {
        endElement("", element);
    }

    private void endElement(String namespace, String element) throws CJException {
        for (int i = 0; i < handlers.size(); i++) {
            ContentHandler handler = (ContentHandler) handlers.get(i);
            try {
                // Builds the qualified name by the same rule as startElement, so a start and end
                // pair always carry matching names.
                handler.endElement(namespace, element,
                        namespace.length() == 0 ? element : namespace + ":" + element);
            } catch (SAXException e) {
                trace.error("start(): " + e.getStackTrace());
                throw new CJException(e.getMessage());
            }
        }
    }

    // start a table
    public Renderer openTable(ReportAttributes attributes, ColumnWidthMetric[] columnWidths) throws CJException {
        // add the table
        startElement(TABLE, attributes);

        // An empty width array yields a table with no colgroup; each width adds one empty col
        // element.
        if (columnWidths.length > 0) {
            // set the widths of the columns
            startElement(COLGROUP, ReportAttributes.emptyAttributes);

            for (int i = 0; i < columnWidths.length; i++) {
                ReportAttributes widthAttr = new ReportAttributes();
                // Each column gets fresh attributes whose width style is the column's simple
                // specifier, for example "20%" or "3*".
                widthAttr.setWidthStyle(columnWidths[i].getSimpleWidthSpecifier());
                startElement(COL, widthAttr);
                endElement(COL);
            }
            endElement(COLGROUP);
        }

        return this;
    }

    // close a table
    public Renderer closeTable() throws CJException {
        // Only the table element is ended; open cells and rows must be closed first with closeCell
        // and closeRow.
        endElement(TABLE);

        return this;
    }

    // add a row
    public Renderer openRow(ReportAttributes attributes) throws CJException {
        startElement(TR, attributes);
        return this;
    }

    // open the table header
    public void openHeader() throws CJException {
            // The header is opened with no attributes; closeHeader ends it.
            startElement(THEAD, ReportAttributes.emptyAttributes);
    }

    public void closeHeader() throws CJException {
            endElement(THEAD);
    }


    public Renderer openHeaderCell(ReportAttributes attributes) throws CJException {
        startElement(TH, attributes);
        return this;
    }

    /**
     * Unlike the attribute form, this one returns nothing and cannot be chained.
     */
    public void openHeaderCell() throws CJException {
        startElement(TH, ReportAttributes.emptyAttributes);
    }

    public void closeHeaderCell() throws CJException {
        endElement(TH);
    }

    // add a row
    public Renderer openRow() throws CJException {
        startElement(TR, ReportAttributes.emptyAttributes);
        return this;
    }

    // close a row
    public Renderer closeRow() throws CJException {
        endElement(TR);
        return this;
    }

    // add a cell
    public Renderer openCell(ReportAttributes attributes) throws CJException {
        startElement(TD, attributes);
        return this;
    }


    // add a cell
    public Renderer openCell() throws CJException {
        startElement(TD, ReportAttributes.emptyAttributes);
        return this;
    }

    // close a cell
    public Renderer closeCell() throws CJException {
        endElement(TD);
        return this;
    }

    // add a block
    public void openBlock(ReportAttributes attributes) throws CJException {
            startElement(DIV, attributes);
    }

    // add a block
    public void openBlock() throws CJException {
            // The no-argument form emits a span with no attributes, which closeBlock ends.
            startElement(SPAN, ReportAttributes.emptyAttributes);
    }

    // close a block
    public void closeBlock() throws CJException {
            endElement(SPAN);
    }


    /**
     * Paragraphs are div elements; closeParagraph ends the div.
     */
    public void openParagraph(ReportAttributes attributes) throws CJException {
        startElement(DIV, attributes);
    }

    public void closeParagraph() throws CJException {
        endElement(DIV);
    }

    // add a paragraph of text
    public Renderer addParagraph(ReportAttributes attributes, String paraText) throws CJException {
        // The text goes through addText, so it is escaped with CJIO.xml, unlike addScript.
        openParagraph(attributes);
        addText(paraText);
        closeParagraph();
        return this;
    }
    
    // add a paragraph of text
    public Renderer addParagraph(String paraText) throws CJException {
        openParagraph(ReportAttributes.emptyAttributes);
        addText(paraText);
        closeParagraph();
        return this;
    }

    // add an image
    public Renderer addImage(String imageName, ReportAttributes attributes) throws CJException {

        // register the image as a report resource
        reportContext.addResource(imageName);
        // The image name is appended straight to the server URL with no separator added, so the
        // URL must already end where the name belongs. The caller's attributes object is changed
        // in place.
        attributes.setSrc(reportContext.getServerURL() + imageName);
        attributes.setAlt(imageName);

        // The img element is sent with no content between its start and end events.
        startElement(IMG, attributes);
        endElement(IMG);
        return this;
    }

    // add a script
    public Renderer addScript(String scriptBody) throws CJException {

        // The script body is written as given, without escaping.
        startElement(SCRIPT, ReportAttributes.emptyAttributes);
        // This goes through the private characters method, so CJIO.xml is skipped and the script
        // reaches every handler as given.
        characters(scriptBody);
        endElement(SCRIPT);
        return this;
    }    
  
}
