/*
 * Runs two table-printing programs that write fixed-name PDFs into the working directory. The
 * tests then check the raw page content streams for the expected text operators and delete the
 * files.
 */
import static org.junit.jupiter.api.Assertions.*;

import com.lowagie.text.pdf.PdfReader;
import java.io.File;
import org.junit.jupiter.api.Test;

class TablePdfTest {

    private static String pageText(PdfReader r, int page) throws Exception {
        // ISO-8859-1 maps each byte to one char, so string operators such as "(1)Tj" can be
        // matched literally.
        return new String(r.getPageContent(page), "ISO-8859-1");
    }

    @Test
    void pdfTestWritesTableWithLongCell() throws Exception {
        File f = new File("temp.pdf");
        // A leftover file from an earlier run is removed so it cannot make the test pass.
        f.delete();
        Pdf_Test.main(new String[0]);
        PdfReader r = new PdfReader(f.getPath());
        assertTrue(pageText(r, 1).contains("Two"));
        assertTrue(pageText(r, 1).contains("ThreeThree"));
        assertTrue(f.delete());
    }

    @Test
    void tableExampleWritesLandscapeTableWithHeaderAndFooter() throws Exception {
        File f = new File("TableExample.pdf");
        f.delete();
        TableExample.main(new String[0]);
        PdfReader r = new PdfReader(f.getPath());
        // Landscape means page 1 is wider than high once its rotation is applied.
        assertTrue(r.getPageSizeWithRotation(1).width() > r.getPageSizeWithRotation(1).height());
        assertEquals("TableExample Title", r.getInfo().get("Title"));
        String first = pageText(r, 1), second = pageText(r, 2);
        assertTrue(first.contains("(Page: )Tj") && first.contains("(1)Tj") && first.contains("(TableExample Title)Tj"), first);
        // PDF strings escape parentheses with a backslash, which the Java literal doubles.
        assertTrue(second.contains("(TableExample Title \\(Element 0\\))Tj") && second.contains("(2)Tj"), second);
        assertTrue(second.contains("1. A title of some sort") && second.contains("2. A title of some sort"), second);
        assertTrue(f.delete());
    }
}
