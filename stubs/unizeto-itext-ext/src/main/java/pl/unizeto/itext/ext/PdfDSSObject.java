/*
 * Stand-in for pl.unizeto.itext.ext.PdfDSSObject, an outside iText extension for the
 * Document Security Store (DSS) of a signed PDF, which no registry serves. Only the members
 * that 005_com calls are here: the names of the catalog's /DSS dictionary and of its /VRI
 * (validation-related information) sub-dictionary, as the PDF DSS format names them.
 */
package pl.unizeto.itext.ext;

import com.lowagie.text.pdf.PdfName;

public class PdfDSSObject {
    /** Key of the Document Security Store dictionary in the document catalog. */
    public static final PdfName OBJECT_DSS = new PdfName("DSS");
    /** Key of the per-signature validation data dictionary inside the DSS. */
    public static final PdfName OBJECT_VRI = new PdfName("VRI");
}
