/*
 * Prints diagnostics for a fixed signed PDF and then asks PdfRevisionExtractor to write an earlier
 * revision to a second fixed path. First it lists the "%%EOF" offsets, the startxref values and
 * the hits for several byte patterns, each with surrounding text. Then it opens the file with
 * PdfReader to print each signature's ByteRange. A failure in either diagnostic stage is printed
 * and the run continues.
 */
package com.fenteto.itext.pdf;

import com.lowagie.text.pdf.AcroFields;
import com.lowagie.text.pdf.PdfArray;
import com.lowagie.text.pdf.PdfDictionary;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfRevisionExtractor;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.List;
import java.util.Set;

public class RevisionExtractorRunner {

    public static void main(String[] args) throws Exception {
        File signed = new File("C:\\Users\\user\\Documents\\pdf\\sample-signed.pdf");
        File unsigned = new File("C:\\Users\\user\\Documents\\pdf\\sample-signed-unsigned.pdf");

        // Only the source must exist; the output file is created or overwritten by the extractor.
        if (!signed.exists()) {
            System.err.println("Signed file not found: " + signed.getAbsolutePath());
            return;
        }

        // Diagnostic information about the file: EOF positions, startxref values, patterns, signature dictionaries
        System.out.println("Scanning file for EOF markers and startxref values...");
        try {
            List<Long> eofs = PdfRevisionExtractor.findEofPositions(signed);
            System.out.println("Found EOF positions: " + eofs);
            List<Long> sx = PdfRevisionExtractor.findStartxrefValues(signed);
            System.out.println("Found startxref values: " + sx);
            printPatternInfo(signed, "xref");
            printPatternInfo(signed, "trailer");
            printPatternInfo(signed, "/Type /XRef");
            printPatternInfo(signed, "/Pages");
            printPatternInfo(signed, " obj");
            printPatternInfo(signed, "/ByteRange");
        } catch (Exception e) {
            System.err.println("Diagnostic scan failed: " + e.getMessage());
        }

        // try to inspect signatures using PdfReader (if possible)
        try {
            System.out.println("Attempting to open signed PDF with PdfReader to inspect signatures...");
            PdfReader r = new PdfReader(signed.getAbsolutePath());
            try {
                AcroFields af = r.getAcroFields();
                // The LinkedHashSet keeps the reported order of the names and drops any
                // duplicates.
                Set<String> names = new java.util.LinkedHashSet<String>(af.getSignatureNames());
                System.out.println("Found signature names: " + names);
                for (String name : names) {
                    System.out.println("Signature: " + name);
                    PdfDictionary dict = af.getSignatureDictionary(name);
                    if (dict != null) {
                        // The ByteRange lists the signed byte spans; this prints null when the
                        // dictionary has no ByteRange array.
                        PdfArray br = dict.getAsArray(new PdfName("ByteRange"));
                        System.out.println("ByteRange for " + name + ": " + br);
                    }
                }
            } finally {
                r.close();
            }
        } catch (Exception e) {
            System.err.println("PdfReader failed to open signed PDF: " + e.getMessage());
        }

        // This call is outside any try, so an IOException from extraction ends main instead of
        // being printed.
        boolean ok = PdfRevisionExtractor.extractLatestUsableRevision(signed, unsigned);
        System.out.println("Extraction finished. Success=" + ok + ", output=" + unsigned.getAbsolutePath());
    }

    private static void printPatternInfo(File f, String pattern) {
        try {
            // ISO-8859-1 turns each character into exactly one byte, so the pattern is compared
            // byte for byte with the file.
            byte[] pat = pattern.getBytes("ISO-8859-1");
            List<Long> pos = PdfRevisionExtractor.findPatternPositions(f, pat);
            System.out.println("Pattern '" + pattern + "' positions: " + pos);
            if (!pos.isEmpty()) {
                RandomAccessFile raf = new RandomAccessFile(f, "r");
                try {
                    for (Long p : pos) {
                        // The window starts 32 bytes before the hit, clamped at 0; for example, a
                        // hit at 10 starts the window at 0.
                        long start = Math.max(0, p - 32);
                        raf.seek(start);
                        // The window holds at most 128 bytes and never more than remain, so
                        // readFully stays inside the file; for example, length 100 with start 40
                        // reads 60 bytes.
                        byte[] buf = new byte[(int) Math.min(128L, raf.length() - start)];
                        raf.readFully(buf);
                        String s = new String(buf, "ISO-8859-1");
                        // Each CR or LF becomes the two characters backslash and n, so each
                        // snippet prints on one line.
                        System.out.println("...around pos " + p + " -> '" + s.replaceAll("\r|\n", "\\\\n") + "'");
                    }
                } finally {
                    raf.close();
                }
            }
        } catch (Exception e) {
            System.err.println("printPatternInfo failed for '" + pattern + "': " + e.getMessage());
        }
    }
}
