// Stand-in for the host runtime's PDFg service class; only the older key-file seed is used here.
package coldfusion.pdfg.jetty;

public final class PDFGServiceImpl {

    /** The seed key files were written with before the current one; a value of this stand-in's own. */
    public static final String oldSeed = "stand-in-old-seed";

    private PDFGServiceImpl() {
    }
}
