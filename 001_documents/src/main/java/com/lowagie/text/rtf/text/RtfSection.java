package com.lowagie.text.rtf.text;

import com.lowagie.text.Chunk;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.Section;
import com.lowagie.text.rtf.RtfBasicElement;
import com.lowagie.text.rtf.RtfElement;
import com.lowagie.text.rtf.document.RtfDocument;
import com.lowagie.text.rtf.field.RtfField;
import com.lowagie.text.rtf.field.RtfTOCEntry;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * The RtfSection contains special RtfElements for a Section object.
 * 
 */
public class RtfSection extends RtfElement
{
    /**
     * The title of this RtfSection.
     */
    protected RtfParagraph title = null;
    /**
     * The contents of this RtfSection.
     */
    protected ArrayList items = null;
    
    /**
     * Constructs a RtfSection object.
     * 
     * @param doc The RtfDocument that this RtfSection belongs to
     * @param section The Section object that this RtfSection wraps around
     */
    public RtfSection(RtfDocument doc, Section section)
    {
        super(doc);
        
        // The list is created before the try so that write and the setters still work, on a
        // partial list, when mapping fails.
        this.items = new ArrayList();
        try
        {
            if(section.title() != null)
            {
                // The cast assumes the mapper turns a section title into an RtfParagraph.
                this.title = (RtfParagraph) doc.getMapper().mapElement(section.title());
            }
            // The TOC text joins the content of the title's direct Chunk children only; other
            // element types add nothing.
            if(this.document.getAutogenerateTOCEntries() && section.title() != null)
            {
                StringBuffer sb = new StringBuffer();
                Element e;
                for(Iterator i = section.title().iterator(); i.hasNext();)
                {
                    e = (Element) i.next();
                    if(e.type() == Element.CHUNK)
                    {
                        sb.append(((Chunk) e).content());
                    }
                }
                // A title that is empty or only whitespace gets no TOC entry.
                if(sb.toString().trim().length() > 0)
                {
                    RtfField tocEntry = new RtfTOCEntry(sb.toString(), section.title().font());
                    ((RtfTOCEntry) tocEntry).setRtfDocument(doc);
                    // The TOC entry is the first item, so write emits it after the title and
                    // before the section body.
                    items.add(tocEntry);
                }
            }
            RtfBasicElement rtfElement;
            for(Iterator i = section.iterator(); i.hasNext();)
            {
                rtfElement = doc.getMapper().mapElement((Element) i.next());
                // Elements the mapper returns null for are left out.
                if(rtfElement != null)
                {
                    items.add(rtfElement);
                }
            }
        }
        catch(DocumentException de)
        {
            // A DocumentException is only printed; the section keeps whatever items were added
            // before it.
            de.printStackTrace();
        }
    }
    
    /**
     * Writes the content of this RtfSection.
     * 
     * @return A byte array containing the binary representation of this RtfSection
     */
    public byte[] write()
    {
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        
        try
        {
            if(this.title != null)
            {
                result.write(this.title.write());
                result.write(RtfParagraph.PARAGRAPH);
            }
            for(int i = 0; i < items.size(); i++)
            {
                result.write(((RtfBasicElement) items.get(i)).write());
            }
            // A closing paragraph mark is always written, even with no title and no items.
            result.write(RtfParagraph.PARAGRAPH);            
        }
        catch(IOException ioe)
        {
            ioe.printStackTrace();
        }
        // On an IOException this returns the bytes written before it.
        return result.toByteArray(); 
    }
    
    /**
     * Sets wether this RtfSection is in a table. Also notifies the subelements
     * of this RtfSection.
     *
     * @param inTable Wether this RtfSection is in a table
     */
    public void setInTable(boolean inTable)
    {
        super.setInTable(inTable);
        
        // Only the entries in items are updated; the title paragraph is not passed the flag.
        for(int i = 0; i < items.size(); i++)
        {
            ((RtfBasicElement) items.get(i)).setInTable(inTable);
        }
    }
    
    /**
     * Sets wether this RtfSection is in a header. Also notifies the subelements
     *  of this RtfSection
     *
     * @param inHeader Wether this RtfSection is in a header
     */
    public void setInHeader(boolean inHeader)
    {
        super.setInHeader(inHeader);
        
        for(int i = 0; i < items.size(); i++)
        {
            ((RtfBasicElement) items.get(i)).setInHeader(inHeader);
        }
    }
}
