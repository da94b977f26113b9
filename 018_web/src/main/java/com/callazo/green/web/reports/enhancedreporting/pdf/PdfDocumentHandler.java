/*
 * Translates XHTML-like report markup, delivered as SAX events, into calls on a PdfDocument that
 * writes to the given stream. startElement upper-cases each tag name, maps it through a static
 * table to an id, and calls the matching start method. endElement does the same with the matching
 * end method, and endDocument closes the PDF. A stack holds one Boolean per open element; the
 * characters callback checks the top entry to decide whether text reaches the document.
 */
package com.callazo.green.web.reports.enhancedreporting.pdf;

import com.callazo.green.common.CJTrace;
import com.callazo.green.report.layout.attributes.ReportAttributes;
import com.callazo.green.web.reports.enhancedreporting.saxhandler.DefaultReportSaxHandler;
import com.lowagie.text.pdf.PdfPTable;

import java.io.OutputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class PdfDocumentHandler extends DefaultReportSaxHandler {
    private final static CJTrace trace = new CJTrace(PdfDocumentHandler.class);
    //
    // For actual PDF creation
    //
    private PdfDocument pdfDocument = null;
    /**
     * Shared by all instances: upper-case tag name to tag id, filled once in the static block and
     * only read afterwards.
     */
    private static HashMap xhtmlTagIds = new HashMap(); 
    private static final int TABLE_TAG  = 0;
    private static final int TR_TAG = 1;
    private static final int TD_TAG = 2;
    private static final int IMG_TAG= 3;
    private static final int BODY_TAG =4;
    private static final int P_TAG= 5;
    private static final int B_TAG=6;
    private static final int U_TAG=7;
    private static final int DIV_TAG= 8;
    private static final int BR_TAG = 9;
    private static final int SPAN_TAG= 10;
    private static final int COLGROUP_TAG=11;
    private static final int COL_TAG= 12;
    private static final int TH_TAG=13;
    private static final int THEAD_TAG=14;
    private static final int REPORTPAGE_TAG=15;
    /**
     * REPORTFONT is registered in the map but has no case in either switch, so it takes the
     * default branch on start and end.
     */
    private static final int REPORTFONT_TAG=16;
    private static final int STYLE_TAG=17;
    
    static
    {
        xhtmlTagIds.put("TABLE",  new Integer(TABLE_TAG));
        xhtmlTagIds.put("TR",new Integer(TR_TAG));
        xhtmlTagIds.put("TD", new Integer(TD_TAG));
        xhtmlTagIds.put("IMG", new Integer(IMG_TAG));
        xhtmlTagIds.put("BODY", new Integer(BODY_TAG));
        xhtmlTagIds.put("P",new Integer( P_TAG));
        xhtmlTagIds.put("B", new Integer(B_TAG));
        xhtmlTagIds.put("U", new Integer(U_TAG));
        xhtmlTagIds.put("DIV", new Integer(DIV_TAG));
        xhtmlTagIds.put("BR",new Integer(BR_TAG));
        xhtmlTagIds.put("SPAN", new Integer(SPAN_TAG));
        xhtmlTagIds.put("COLGROUP", new Integer(COLGROUP_TAG));
        xhtmlTagIds.put("COL", new Integer(COL_TAG));
        xhtmlTagIds.put("TH", new Integer(TH_TAG));
        xhtmlTagIds.put("THEAD", new Integer(THEAD_TAG));
        xhtmlTagIds.put("STYLE",new Integer(STYLE_TAG));//Gets the style elements
        xhtmlTagIds.put("REPORTPAGE",new Integer(REPORTPAGE_TAG));//Gets the REPORTPAGE elements
        xhtmlTagIds.put("REPORTFONT",new Integer(REPORTFONT_TAG));//Gets the REPORTFONT elements
    }
    //to flag handling of element chars
    private Stack textChildAllowedStack = new Stack();
    
    /**
     * The PdfDocument is created on the same stream given to the superclass and is told the
     * locale.
     */
    public PdfDocumentHandler(OutputStream pdfOStream, Locale locale) 
    {
        super(pdfOStream);
        pdfDocument = new PdfDocument(pdfOStream, locale);
        trace.info("Created new PdfDocumentHandler");
    }
    
    /**
     * This method is an observer for
     * ContentHandler.characters(char[] , int , int).
     *
     * The text is passed to the document only when
     * the current element allows text children.
     *
     */
    @Override
    public void characters(char[] chars, int offset, int length)
    throws SAXException 
    {
        String charactersReceived = new String(chars, offset, length);
        trace.info("characters(): Called with: [" + charactersReceived +"]");

        // Reads the flag of the innermost open element, so text directly inside TABLE, TR, B, U or
        // an unknown tag is dropped. Text arriving before any element has started would find an
        // empty stack and throw EmptyStackException.
        Boolean textChildAllowed = (Boolean)textChildAllowedStack.peek();
        if (textChildAllowed.booleanValue())
            pdfDocument.receiveText(charactersReceived);
    }
    
      
    /**
     * This method is an observer for
     * ContentHandler.startElement(String, String , String , Attributes)
     * each known element (tag) in the source starts the corresponding
     * PDF document construct
     */
    @Override
    public void startElement(String namespaceURI, String localName, 
            String qName, Attributes atts)
    {
        
        if(trace.detail) 
        {
            trace.info("startElement(): element=[" + localName.toUpperCase() + "] id=[" + atts.getValue("id") + "]");
        }
        

        // Unknown tags map to -1 and reach the default branch, but they still push a flag, so push
        // and pop stay paired.
        Integer tagId = (Integer)xhtmlTagIds.get(localName.toUpperCase());
        int intTagId = (tagId ==null)? -1: tagId.intValue();
         ReportAttributes attributes = new ReportAttributes(atts);

         // The flag stays FALSE unless the tag is TD, TH, P, SPAN or STYLE; for DIV it comes from
         // startParagraph.
         Boolean textChildAllowed = Boolean.FALSE;
        switch (intTagId)
        {
            case ( TABLE_TAG ):
                pdfDocument.startTable(attributes);
                break;
            case ( TR_TAG):
                pdfDocument.startRow(0);
                break;
            case (TD_TAG):
                //symaphore for element char handling
                textChildAllowed = Boolean.TRUE;
                pdfDocument.startCell(attributes);
                break;
            case (IMG_TAG):
                pdfDocument.startImage( atts.getValue("alt"), attributes);
                break;
            case (P_TAG):
                textChildAllowed = Boolean.TRUE;
                pdfDocument.startParagraph(attributes);
                break;
            case (B_TAG):
                pdfDocument.startBold();
                break;
            case (U_TAG):
                pdfDocument.startUnderline();
                break;
            case (DIV_TAG):
                // For DIV, whether text is accepted is decided by the result of startParagraph.
                textChildAllowed = pdfDocument.startParagraph(attributes);
                break;
            case(SPAN_TAG):
                textChildAllowed = Boolean.TRUE;
                pdfDocument.startPhrase();
                break;
                //xhtml tags don't have to be in case
            case(COLGROUP_TAG):
                pdfDocument.startColumnGrouping(attributes);
                break;
            case(COL_TAG):
                pdfDocument.startColumn(attributes);
                break;
            case(TH_TAG):
                textChildAllowed = Boolean.TRUE;
                pdfDocument.startCell(attributes);
                break;
            case(THEAD_TAG): 
                //make the first row a header
                PdfPTable table = (PdfPTable)pdfDocument.parentStack.peek();
                table.setHeaderRows(1);
                break;
            case(STYLE_TAG):
                textChildAllowed = Boolean.TRUE;
                pdfDocument.startStyle(attributes);
                break;
            case(REPORTPAGE_TAG):
            	// REPORTPAGE only sets the page size from its attributes and has no end action.
            	pdfDocument.setPageSize(attributes);
            	break;
            default :
                break;
        }
        // A flag is pushed for every element, recognised or not, to match the single pop in
        // endElement.
        textChildAllowedStack.push(textChildAllowed);

        trace.info("startElement(): Finished ");
    }

     /**
     * This method is an observer for
     * ContentHandler.endElement(String,String,String)
     *
     */

    @Override
    public void endElement(String namespaceURI, String localName,
                String qName) 
    throws SAXException
    {
        trace.info("endElement(): Ending element " + localName.toUpperCase());
        Integer tagId = (Integer)xhtmlTagIds.get(localName.toUpperCase());
        int intTagId = (tagId ==null)? -1: tagId.intValue();

        switch (intTagId)
        {
            case ( TABLE_TAG ):
                pdfDocument.endTable();
                break;
            case (TR_TAG):
                pdfDocument.endRow(0);
                break;
            case (TD_TAG):
                pdfDocument.endCell();
                break;
            case (IMG_TAG):
                pdfDocument.endImage(); 
                break;
            // BODY ends with no action; only its flag is popped below.
            case (BODY_TAG):
                break;
            case (P_TAG):
                pdfDocument.endParagraph();
                break;
            case (B_TAG):
                pdfDocument.endBold();
                break;
            case (U_TAG):
                pdfDocument.endUnderline();
                break;
            case (DIV_TAG):
                pdfDocument.endParagraph();
                break;
            case(SPAN_TAG):
                pdfDocument.endPhrase();
                break;
                //xhtml tags don't have to be in case
            case(COLGROUP_TAG):
                pdfDocument.endColumnGrouping();
                break;
            case(COL_TAG):
                pdfDocument.endColumn();
                break;
            case(TH_TAG):
                pdfDocument.endCell();
                break;
            case(STYLE_TAG):
                pdfDocument.endStyle();
                break;
           // THEAD, REPORTPAGE and REPORTFONT have no end case, so their endings are logged here
           // as unmapped.
           default :
               trace.info("endElement(): Unmapped tag received:" + localName.toUpperCase());
        }
        // Popped for every element, including unmapped ones, keeping the stack in step with the
        // element nesting.
        textChildAllowedStack.pop();
        trace.info("endElement(): Finished ");
    }


    @Override
    public void endDocument() throws SAXException {
        trace.info("endDocument(): Closed Document ");
         // Closing the document completes the PDF output, so it relies on every element having
         // been ended first.
         pdfDocument.close();
    }

}
