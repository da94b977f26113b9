package com.taltevex.clientmanager.export;

import com.lowagie.text.BadElementException;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;

/**
 * This interface must be implemented by anything that can serialize
 * itself into a paged format like RTF.
 */
public interface Exporter
{
    /**
     * Returns the title of the document.
     */
    public String getTitle();
    
    /**
     * Given an opened iText Document, fill it with data.
     *
     * @param doc The Document to fill (opened).
     *
     * @throws DocumentException if there was a problem creating
     * or setting up the Document.
     * @throws BadElementException if the caller tried to do something
     * stupid on the Document with input from this method.
     */
    public void fillDocument(Document doc) throws DocumentException,
                                                  BadElementException;
}
