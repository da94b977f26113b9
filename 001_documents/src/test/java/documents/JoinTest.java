/*
 * Tests Join's merging of PDF and RTF files, using files in a temporary folder. The pdf helper
 * writes small A4 files with labelled pages and an optional filled text field. Each test passes
 * files to Join.main or Join.join and reads the output back with PdfReader or as plain text. Other
 * tests check how findBasicFile falls back for numbered names, that missing or corrupt inputs
 * throw, and, through openFilesInDir, that no file in the folder is still open after a join. The
 * last test checks the order RtfWriter2 uses for a chapter title, its TOC entry and its body.
 */
package documents;

import static org.junit.jupiter.api.Assertions.*;

import com.lowagie.text.Chapter;
import com.lowagie.text.Document;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfWriter;
import com.lowagie.text.pdf.TextField;
import com.lowagie.text.rtf.RtfWriter2;
import documents.interfaces.Join;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JoinTest {
    /**
     * JUnit gives each test its own new folder and removes it afterwards, so names like out.pdf
     * can be reused in several tests without clashing.
     */
    @TempDir File dir;

    /**
     * Writes one paragraph per page, naming the file and the page. For example, pdf("a.pdf", 2,
     * "first") gives pages "a.pdf page 1" and "a.pdf page 2" and a field "first" holding "value of
     * first". A null field adds no form.
     */
    private File pdf(String name, int pages, String field) throws Exception {
        File f = new File(dir, name);
        Document doc = new Document(PageSize.A4);
        PdfWriter w = PdfWriter.getInstance(doc, new FileOutputStream(f));
        doc.open();
        for (int i = 0; i < pages; i++) {
            // Skipping newPage before the first paragraph keeps the page count equal to the pages
            // argument.
            if (i > 0) doc.newPage();
            doc.add(new Paragraph(name + " page " + (i + 1)));
        }
        if (field != null) {
            // The widget box runs from x 100 to 300 and from y 700 to 720. It is added after the
            // loop, so it goes on the page being written at that point, the last one.
            TextField tf = new TextField(w, new Rectangle(100, 700, 300, 720), field);
            tf.setText("value of " + field);
            w.addAnnotation(tf.getTextField());
        }
        // Closing the document ends the writer and its output stream, so the file on disk is
        // complete before any reader opens it.
        doc.close();
        return f;
    }

    @Test
    void joinsPdfsKeepingFormFields() throws Exception {
        File out = new File(dir, "out.pdf");
        // Arguments are the format, the output path, then the inputs in order; 2 pages plus 1 page
        // must give 3.
        Join.main(new String[] {"pdf", out.getPath(), pdf("a.pdf", 2, "first").getPath(), pdf("b.pdf", 1, "second").getPath()});
        PdfReader r = new PdfReader(out.getPath());
        assertEquals(3, r.getNumberOfPages());
        // Checks the merged field map and then the AcroForm field list, so a field kept only as a
        // page widget would fail the second check.
        assertTrue(r.getAcroFields().getFields().keySet().containsAll(java.util.Arrays.asList("first", "second")));
        // the AcroForm field list itself, not only the page widgets, names every input's fields
        assertNotNull(r.getAcroForm().getField("first"));
        assertNotNull(r.getAcroForm().getField("second"));
    }

    @Test
    void missingNumberedPdfFallsBackToBaseFile() throws Exception {
        File base = pdf("x.pdf", 1, null);
        // x-0001.pdf does not exist, so the lookup returns x.pdf in the same folder as an absolute
        // path. y-0001.pdf has no base file, so it gives null.
        assertEquals(base.getAbsolutePath(), Join.findBasicFile(new File(dir, "x-0001.pdf")).getPath());
        assertNull(Join.findBasicFile(new File(dir, "y-0001.pdf")));
        File out = new File(dir, "out.pdf");
        // Even with two numbered suffixes and no such file, the input is resolved to x.pdf, which
        // the single output page confirms.
        Join.join("pdf", out, new File[] {new File(dir, "x-0001-0002.pdf")});
        assertEquals(1, new PdfReader(out.getPath()).getNumberOfPages());
    }

    @Test
    void mainRefusesMissingInput() {
        // A missing input must fail with FileNotFoundException instead of producing an empty
        // output.
        assertThrows(FileNotFoundException.class, () -> Join.main(new String[] {"pdf", new File(dir, "o.pdf").getPath(), new File(dir, "none.pdf").getPath()}));
    }

    @Test
    void corruptPdfInputIsReported() throws Exception {
        File bad = new File(dir, "bad.pdf"), out = new File(dir, "out.pdf");
        // The file starts with a valid PDF header, so the failure must come from parsing the body.
        Files.writeString(bad.toPath(), "%PDF-1.4\nnot a pdf\n");
        assertThrows(Exception.class, () -> Join.join("pdf", out, new File[] {pdf("a.pdf", 1, null), bad}));
        // After the failure, a.pdf, bad.pdf and out.pdf must all be closed.
        assertEquals(List.of(), openFilesInDir());
    }

    /** Files under dir that this process holds open (Linux /proc). */
    private List<String> openFilesInDir() throws Exception {
        List<String> open = new ArrayList<>();
        // On Linux, each entry here is a symlink to the file behind one descriptor. Elsewhere
        // listFiles gives null, and the assumption skips the test instead of failing it.
        File[] fds = new File("/proc/self/fd").listFiles();
        org.junit.jupiter.api.Assumptions.assumeTrue(fds != null);
        for (File fd : fds) {
            // A descriptor can close between listing and reading its link, which throws; that one
            // is no longer open, so it is skipped.
            try {
                String target = Files.readSymbolicLink(fd.toPath()).toString();
                // Compares against the canonical path of the folder, because link targets are
                // resolved paths.
                if (target.startsWith(dir.getCanonicalPath())) open.add(target);
            } catch (java.io.IOException gone) {
            }
        }
        return open;
    }

    @Test
    void rtfJoinReleasesAllFiles() throws Exception {
        File a = new File(dir, "a.rtf"), b = new File(dir, "b.rtf"), bad = new File(dir, "bad.rtf");
        Files.writeString(a.toPath(), "{\\rtf1\\ansi{\\fonttbl{\\f0 Arial;}}\\f0 Hello A\\par}");
        Files.writeString(b.toPath(), "{\\rtf1\\ansi{\\fonttbl{\\f0 Times;}}\\f0 Hello B\\par}");
        // The last group of bad.rtf is never closed, so its braces do not balance.
        Files.writeString(bad.toPath(), "{\\rtf1\\ansi{\\fonttbl{\\f0 Times;}}\\f0 Hello {\\b B\\par");
        // b is listed twice: the same input may appear more than once in one join.
        Join.join("rtf", new File(dir, "out.rtf"), new File[] {a, b, b});
        assertEquals(List.of(), openFilesInDir());
        // A join that fails partway must still release both inputs and its output.
        assertThrows(Exception.class, () -> Join.join("rtf", new File(dir, "bad.out.rtf"), new File[] {a, bad}));
        assertEquals(List.of(), openFilesInDir());
    }

    @Test
    void joinsRtfBodiesInsideFirstFilesGroup() throws Exception {
        File a = new File(dir, "a.rtf"), b = new File(dir, "b.rtf"), out = new File(dir, "out.rtf");
        Files.writeString(a.toPath(), "{\\rtf1\\ansi{\\fonttbl{\\f0 Arial;}}\\f0 Hello A\\par}");
        Files.writeString(b.toPath(), "{\\rtf1\\ansi{\\fonttbl{\\f0 Times;}}\\f0 Hello {\\b B}\\par}");
        Join.main(new String[] {"rtf", out.getPath(), a.getPath(), b.getPath()});
        String s = Files.readString(out.toPath());
        // The output starts with a's header and its Arial font table; b's Times table does not
        // replace it.
        assertTrue(s.startsWith("{\\rtf1\\ansi{\\fonttbl{\\f0 Arial;}}"), s);
        assertTrue(s.indexOf("Hello A") < s.indexOf("Hello {\\b B}"), s);
        // Only one \rtf1 may appear, which means b's own header and outer group were removed and
        // its body was placed inside a's group.
        assertEquals(s.indexOf("\\rtf1"), s.lastIndexOf("\\rtf1"), s);
        // Equal counts of opening and closing braces show that the joined groups still nest
        // correctly.
        assertEquals(s.chars().filter(c -> c == '{').count(), s.chars().filter(c -> c == '}').count());
        assertTrue(s.trim().endsWith("}"));
    }

    @Test
    void rtfWriterRendersSectionWithTocEntry() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        Document doc = new Document();
        RtfWriter2 w = RtfWriter2.getInstance(doc, bytes);
        // With automatic TOC entries on, each chapter title is followed by a \tc field.
        w.setAutogenerateTOCEntries(true);
        doc.open();
        Chapter ch = new Chapter(new Paragraph("Chapter One"), 1);
        ch.add(new Paragraph("body text"));
        doc.add(ch);
        doc.close();
        // RTF output is ASCII text, so decoding it this way lets plain index searches find the
        // markers.
        String s = bytes.toString("US-ASCII");
        int title = s.indexOf("Chapter One"), toc = s.indexOf("\\tc"), body = s.indexOf("body text");
        // Checks the order: title first, then its \tc entry, then the chapter body.
        assertTrue(title >= 0 && toc > title && body > toc, s);
    }
}
