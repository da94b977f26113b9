package com.lowagie.text.pdf;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * The annotation subtypes that PdfSignatureChanges records as comments (type ANNOT): the markup
 * annotations a reader adds to a page. Widgets, links and pop-ups are not in the list; pop-ups hang
 * off their markup annotation through /Parent and are left out by the caller.
 */
public class AllowedAnnotations {
    private static final Set<PdfName> SUBTYPES = new HashSet<PdfName>(Arrays.asList(
            PdfName.TEXT, PdfName.FREETEXT, PdfName.LINE, PdfName.SQUARE, PdfName.CIRCLE,
            new PdfName("Polygon"), new PdfName("PolyLine"), PdfName.HIGHLIGHT, PdfName.UNDERLINE,
            PdfName.SQUIGGLY, PdfName.STRIKEOUT, new PdfName("Caret"), PdfName.STAMP, PdfName.INK,
            PdfName.FILEATTACHMENT, PdfName.SOUND, new PdfName("Redact")));

    /**
     * @param subType the /Subtype of an annotation, may be null
     * @return true if annotations of this subtype are recorded as comments
     */
    public static boolean contains(PdfName subType) {
        return subType != null && SUBTYPES.contains(subType);
    }
}
