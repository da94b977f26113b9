/*
 * Tests PdfRevisionExtractor on incrementally updated PDFs written to a temp folder. It counts one
 * %%EOF marker and one startxref per revision, and it extracts the newest revision that carries no
 * signature. A file signed in its only revision, or one that cannot be read at all, yields no
 * extraction.
 */
package com.lowagie.text.pdf;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RevisionExtractionTest {
    @TempDir
    Path dir;

    @Test
    void extractsTheUnsignedRevisionOfASignedAndChangedFile() throws Exception {
        // Four revisions: the form, the signature, the new field value and the comment, each
        // appended with SignedPdfs.
        byte[] original = SignedPdfs.formPdf();
        byte[] changed = SignedPdfs.addComment(SignedPdfs.setField(
                SignedPdfs.sign(original, "Signature1"), "name", "changed after signing"));
        File signed = dir.resolve("sample-signed.pdf").toFile();
        File unsigned = dir.resolve("sample-signed-unsigned.pdf").toFile();
        Files.write(signed.toPath(), changed);

        // one %%EOF and one startxref per revision: original, signature, field value, comment
        List<Long> eofs = PdfRevisionExtractor.findEofPositions(signed);
        assertEquals(4, eofs.size());
        // The first %%EOF is 6 bytes before the end of the unsigned file, which means the file
        // ends with %%EOF followed by one line-end byte.
        assertEquals(original.length - 6, (long) eofs.get(0));
        List<Long> startxrefs = PdfRevisionExtractor.findStartxrefValues(signed);
        assertEquals(4, startxrefs.size());
        // Each startxref value must be the byte offset of an "xref" keyword in the file.
        for (long offset : startxrefs) assertEquals("xref", new String(changed, (int) offset, 4, "ISO-8859-1"));

        assertTrue(PdfRevisionExtractor.extractLatestUsableRevision(signed, unsigned));

        // The extracted file is byte for byte the original form, so the cut falls at the end of
        // the revision just before the signature.
        assertArrayEquals(original, Files.readAllBytes(unsigned.toPath()));
        PdfReader reader = new PdfReader(unsigned.getAbsolutePath());
        assertTrue(reader.getAcroFields().getSignatureNames().isEmpty());
        // The field holds its value from before signing, not the later change.
        assertEquals("first value", reader.getAcroFields().getField("name"));
        reader.close();
    }

    @Test
    void fileSignedInItsOnlyRevisionHasNoUnsignedRevision() throws Exception {
        File signed = dir.resolve("signed-in-full.pdf").toFile();
        File unsigned = dir.resolve("signed-in-full-unsigned.pdf").toFile();
        // Signing with append false rewrites the whole file, so the only revision already contains
        // the signature.
        Files.write(signed.toPath(), SignedPdfs.sign(SignedPdfs.formPdf(), "Signature1", false));
        assertEquals(1, PdfRevisionExtractor.findEofPositions(signed).size());

        assertFalse(PdfRevisionExtractor.extractLatestUsableRevision(signed, unsigned));
    }

    @Test
    void fileWithoutAReadableRevisionIsNotExtracted() throws Exception {
        File broken = dir.resolve("broken.pdf").toFile();
        // The file has a header and an %%EOF but no objects, so it has no readable revision to
        // extract.
        Files.write(broken.toPath(), "%PDF-1.4\nno objects here\n%%EOF\n".getBytes("ISO-8859-1"));

        assertFalse(PdfRevisionExtractor.extractLatestUsableRevision(broken, dir.resolve("out.pdf").toFile()));
    }
}
