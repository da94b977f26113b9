package com.lowagie.text.pdf;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Helper utility to extract the "latest usable" revision of an incrementally signed PDF.
 * It scans for "%%EOF" markers with a small overlapping buffer and can copy the
 * file head up to a given byte offset.
 */
public class PdfRevisionExtractor {
    /**
     * Uses the platform default charset, which is fine for this plain ASCII marker.
     */
    private static final byte[] EOF_BYTES = "%%EOF".getBytes();

    /**
     * Find all positions (byte offsets) where the EOF marker "%%EOF" occurs in the file.
     * Uses an overlapping buffer to avoid missing matches that span chunk boundaries.
     *
     * @param pdfFile the PDF file to scan
     * @return list of byte offsets (absolute) where EOF begins
     * @throws IOException if file I/O fails
     */
    public static List<Long> findEofPositions(File pdfFile) throws IOException {
        List<Long> positions = new ArrayList<>();
        RandomAccessFile raf = new RandomAccessFile(pdfFile, "r");
        try {
            long fileLen = raf.length();
            int bufferSize = 8192;
            // A match can cross at most length-1 bytes into the next chunk, so 4 bytes of overlap
            // are enough for "%%EOF".
            byte[] overlap = new byte[Math.max(0, EOF_BYTES.length - 1)];

            long pos = fileLen;
            boolean hasOverlap = overlap.length > 0;
            while (pos > 0) {
                long start = Math.max(0, pos - bufferSize);
                int toRead = (int) (pos - start);
                raf.seek(start);
                byte[] buf = new byte[toRead];
                raf.readFully(buf);

                // reading backwards: the overlap holds the first bytes of the following chunk
                byte[] combined;
                // The overlap goes after buf because the previously read chunk lies later in the
                // file.
                if (hasOverlap) {
                    combined = new byte[buf.length + overlap.length];
                    System.arraycopy(buf, 0, combined, 0, buf.length);
                    System.arraycopy(overlap, 0, combined, buf.length, overlap.length);
                } else {
                    combined = buf;
                }

                // A match cannot start inside the overlap, because only 4 bytes follow the chunk.
                // Each marker is therefore counted once.
                for (int i = 0; i <= combined.length - EOF_BYTES.length; i++) {
                    boolean match = true;
                    for (int j = 0; j < EOF_BYTES.length; j++) {
                        if (combined[i + j] != EOF_BYTES[j]) {
                            match = false;
                            break;
                        }
                    }
                    if (match) {
                        long absolute = start + i;
                        // This always holds, since matches start inside the current chunk. It
                        // keeps every offset a valid marker start.
                        if (absolute >= 0 && absolute <= fileLen - EOF_BYTES.length) {
                            positions.add(absolute);
                        }
                    }
                }

                // Prepare overlap for next iteration
                int keep = Math.min(EOF_BYTES.length - 1, buf.length);
                // Keeps the first bytes of this chunk, because the next iteration reads the bytes
                // that precede it.
                if (keep > 0) {
                    overlap = new byte[keep];
                    System.arraycopy(buf, 0, overlap, 0, keep);
                    hasOverlap = true;
                } else {
                    // buf empty - no overlap possible
                    hasOverlap = false;
                    overlap = new byte[0];
                }
                pos = start;
            }
        } finally {
            raf.close();
        }
        // Matches were collected from last chunk to first, so sorting restores file order.
        Collections.sort(positions);
        return positions;
    }

    /**
     * Find all occurrences of the literal 'startxref' marker and return the numeric offsets
     * that follow them (the first number after the marker). These are
     * candidate byte offsets (xref offsets / previous revision offsets).
     *
     * @param pdfFile the PDF file to scan
     * @return list of offsets (may be empty) parsed from 'startxref' occurrences
     * @throws IOException if file I/O fails
     */
    public static List<Long> findStartxrefValues(File pdfFile) throws IOException {
        byte[] pattern = "startxref".getBytes();
        List<Long> values = new ArrayList<>();
        RandomAccessFile raf = new RandomAccessFile(pdfFile, "r");
        try {
            long fileLen = raf.length();
            int bufferSize = 8192;
            // Holds the last 8 bytes of the previous chunk so that a "startxref" split across
            // chunks is still found.
            byte[] overlap = new byte[Math.max(0, pattern.length - 1)];

            long pos = 0;
            boolean hasOverlap = overlap.length > 0;
            while (pos < fileLen) {
                long end = Math.min(fileLen, pos + bufferSize);
                int toRead = (int) (end - pos);
                raf.seek(pos);
                byte[] buf = new byte[toRead];
                raf.readFully(buf);

                byte[] combined;
                if (hasOverlap) {
                    combined = new byte[overlap.length + buf.length];
                    System.arraycopy(overlap, 0, combined, 0, overlap.length);
                    System.arraycopy(buf, 0, combined, overlap.length, buf.length);
                } else {
                    combined = buf;
                }

                for (int i = 0; i <= combined.length - pattern.length; i++) {
                    boolean match = true;
                    for (int j = 0; j < pattern.length; j++) {
                        if (combined[i + j] != pattern[j]) {
                            match = false;
                            break;
                        }
                    }
                    if (match) {
                        // The offset is adjusted for the overlap prefix. For example, pos=8192,
                        // overlap=8 and i=3 give 8187.
                        long absolute = pos - (hasOverlap ? overlap.length : 0) + i;
                        // parse number after the matched pattern
                        long after = absolute + pattern.length;
                        try {
                            // Moving the file pointer here is harmless, because each chunk read
                            // seeks to pos explicitly.
                            raf.seek(after);
                            int b;
                            // skip everything up to the first digit
                            while ((b = raf.read()) != -1) {
                                // on a digit, step back one byte so the digit loop below starts at it
                                if (b != 13 && b != 10 && b != 32 && b != 9 && b >= '0' && b <= '9') {
                                    raf.seek(raf.getFilePointer() - 1);
                                    break;
                                }
                            }
                            // read digits
                            StringBuilder sb = new StringBuilder();
                            // This stops after consuming the first non-digit byte. An overlong run
                            // makes parseLong throw, and that marker is then dropped.
                            while ((b = raf.read()) != -1 && b >= '0' && b <= '9') {
                                sb.append((char) b);
                            }
                            if (sb.length() > 0) {
                                values.add(Long.parseLong(sb.toString()));
                            }
                        } catch (Exception ignored) {
                            // ignore parse errors
                        }
                    }
                }

                int keep = Math.min(pattern.length - 1, buf.length);
                if (keep > 0) {
                    overlap = new byte[keep];
                    // Unlike the backward scan, this keeps the tail of the chunk.
                    System.arraycopy(buf, buf.length - keep, overlap, 0, keep);
                    hasOverlap = true;
                } else {
                    hasOverlap = false;
                    overlap = new byte[0];
                }
                pos = pos + (end - pos);
            }
        } finally {
            raf.close();
        }
        Collections.sort(values);
        return values;
    }

    /**
     * Find positions of an arbitrary byte pattern in the file (absolute offsets).
     */
    public static List<Long> findPatternPositions(File pdfFile, byte[] pattern) throws IOException {
        List<Long> positions = new ArrayList<>();
        RandomAccessFile raf = new RandomAccessFile(pdfFile, "r");
        try {
            long fileLen = raf.length();
            int bufferSize = 8192;
            byte[] overlap = new byte[Math.max(0, pattern.length - 1)];
            long pos = 0;
            boolean hasOverlap = overlap.length > 0;
            while (pos < fileLen) {
                long end = Math.min(fileLen, pos + bufferSize);
                int toRead = (int) (end - pos);
                raf.seek(pos);
                byte[] buf = new byte[toRead];
                raf.readFully(buf);

                byte[] combined;
                if (hasOverlap) {
                    combined = new byte[overlap.length + buf.length];
                    System.arraycopy(overlap, 0, combined, 0, overlap.length);
                    System.arraycopy(buf, 0, combined, overlap.length, buf.length);
                } else {
                    combined = buf;
                }

                for (int i = 0; i <= combined.length - pattern.length; i++) {
                    boolean match = true;
                    for (int j = 0; j < pattern.length; j++) {
                        if (combined[i + j] != pattern[j]) { match = false; break; }
                    }
                    if (match) {
                        // The pattern can be no longer than the overlap plus the chunk, so a match
                        // never starts wholly inside the overlap.
                        long absolute = pos - (hasOverlap ? overlap.length : 0) + i;
                        positions.add(absolute);
                    }
                }
                int keep = Math.min(pattern.length - 1, buf.length);
                if (keep > 0) { overlap = new byte[keep]; System.arraycopy(buf, buf.length - keep, overlap, 0, keep); hasOverlap = true; } else { hasOverlap = false; overlap = new byte[0]; }
                pos = pos + (end - pos);
            }
        } finally { raf.close(); }
        Collections.sort(positions);
        return positions;
    }

    /**
     * Copy the head of the source file up to (exclusive) cutOffset bytes into dest.
     * Uses FileChannel.transferTo with chunked transfers.
     *
     * @param src source PDF file
     * @param dest destination file to write
     * @param cutOffset absolute byte offset to stop (exclusive)
     */
    public static void writeHeadToFile(File src, File dest, long cutOffset) throws IOException {
        FileInputStream fis = null;
        FileOutputStream fos = null;
        FileChannel in = null;
        FileChannel out = null;
        try {
            fis = new FileInputStream(src);
            in = fis.getChannel();
            fos = new FileOutputStream(dest);
            out = fos.getChannel();

            long position = 0;
            long remaining = cutOffset;
            final long chunk = 8 * 1024 * 1024; // 8 MB per transfer
            while (remaining > 0) {
                long toTransfer = Math.min(remaining, chunk);
                long transferred = in.transferTo(position, toTransfer, out);
                // This guards against an endless loop when nothing more can be transferred.
                if (transferred <= 0) break;
                position += transferred;
                remaining -= transferred;
            }
            // ensure data is flushed
            out.force(true);
        } finally {
            if (in != null) try { in.close(); } catch (Exception ignored) {}
            if (out != null) try { out.close(); } catch (Exception ignored) {}
            if (fis != null) try { fis.close(); } catch (Exception ignored) {}
            if (fos != null) try { fos.close(); } catch (Exception ignored) {}
        }
    }

    /**
     * Main utility: try to extract a usable earlier revision from an incrementally signed PDF.
     * Candidates are cut at EOF markers, startxref values and " obj" positions and validated
     * by opening them with PdfReader; finally an in-memory extraction is tried.
     *
     * @param signedFile path to the signed PDF
     * @param outFile path where the unsigned PDF will be written
     * @return true if an output file was written and successfully validated by PdfReader
     * @throws IOException on I/O error
     */
    public static boolean extractLatestUsableRevision(File signedFile, File outFile) throws IOException {
        // First: try extracting using PdfReader to find a cut that yields a valid PDF
        try {
            if (extractUnsignedUsingPdfReader(signedFile, outFile)) return true;
        } catch (Exception e) {
            System.err.println("extractUnsignedUsingPdfReader failed: " + e.getMessage());
        }

        List<Long> eofPositions = findEofPositions(signedFile);
        // If multiple EOF markers exist, try each earlier EOF from last to first.
        if (eofPositions.size() >= 2) {
            // Starts at the second-to-last marker, so the last revision is never tried. Later
            // revisions are tried first.
            for (int i = eofPositions.size() - 2; i >= 0; i--) {
                long cutPos = eofPositions.get(i);
                // The cut keeps the marker itself. The bytes after it, such as a trailing newline,
                // are not copied.
                long cut = cutPos + EOF_BYTES.length;
                if (cut > signedFile.length()) cut = signedFile.length();

                System.out.println("Attempting extraction up to byte position: " + cut + " (rev index: " + i + ")");
                try {
                    writeHeadToFile(signedFile, outFile, cut);
                } catch (IOException ioe) {
                    System.err.println("writeHeadToFile failed: " + ioe.getMessage());
                    continue;
                }
                try {
                    PdfReader reader = new PdfReader(outFile.getAbsolutePath());
                    reader.close();
                    System.out.println("Successfully opened extracted revision at index " + i);
                    return true;
                } catch (Exception ex) {
                    System.err.println("Candidate produced invalid PDF: " + ex.getMessage());
                }
            }
        }

        // Next: attempt to parse 'startxref' offsets and validate each candidate
        List<Long> sx = findStartxrefValues(signedFile);
        // The largest values are tried first, since they usually give the longest prefix.
        if (sx.size() > 0) {
            for (int i = sx.size() - 1; i >= 0; i--) {
                long cut = sx.get(i);
                // A cut at 0 would write an empty file.
                if (cut <= 0) continue;
                System.out.println("Attempting extraction by startxref value: " + cut + " (index: " + i + ")");
                try {
                    writeHeadToFile(signedFile, outFile, cut);
                } catch (IOException ioe) {
                    System.err.println("writeHeadToFile failed: " + ioe.getMessage());
                    continue;
                }
                try {
                    PdfReader reader = new PdfReader(outFile.getAbsolutePath());
                    reader.close();
                    System.out.println("Success by startxref at " + cut);
                    return true;
                } catch (Exception ex) {
                    System.err.println("startxref candidate invalid: " + ex.getMessage());
                }
            }
        }

        // Try cutting at positions of " obj" occurrences (heuristic)
        try {
            List<Long> objPos = findPatternPositions(signedFile, " obj".getBytes("ISO-8859-1"));
            // iterate from last to first, cutting at each occurrence
            for (int i = objPos.size() - 1; i >= 0; i--) {
                long pos = objPos.get(i);
                // skip positions near the start of the file
                if (pos < 1024) continue;
                System.out.println("Trying cut at object position: " + pos);
                try {
                    // The cut drops " obj" and everything after it, so the object header number is
                    // left dangling at the end.
                    writeHeadToFile(signedFile, outFile, pos);
                } catch (IOException ioe) {
                    System.err.println("writeHeadToFile failed: " + ioe.getMessage());
                    continue;
                }
                try {
                    PdfReader reader = new PdfReader(outFile.getAbsolutePath());
                    reader.close();
                    System.out.println("Success by obj cut at " + pos);
                    return true;
                } catch (Exception ex) {
                    System.err.println("obj cut candidate invalid: " + ex.getMessage());
                }
            }
        } catch (Exception e) {
            System.err.println("obj-position fallback failed: " + e.getMessage());
        }

        // Fallback: in-memory byte-array scanning
        try {
            System.out.println("Attempting in-memory fallback extraction...");
            if (extractUsingByteArray(signedFile, outFile)) return true;
        } catch (Exception ex) {
            System.err.println("In-memory fallback failed: " + ex.getMessage());
        }

        return false;
    }

    /**
     * Reads the whole file and, for each "%%EOF" marker from the start but the last one, tries to
     * open the prefix ending there with PdfReader. The first prefix that opens is written to outFile.
     *
     * @return true if a prefix was opened and written
     */
    public static boolean extractUnsignedUsingPdfReader(File signedFile, File outFile) throws IOException {
        PdfReader pdfReader = null;
        byte[] all = Files.readAllBytes(signedFile.toPath());
        int lastPosition = 0;
        int position;
        try {
            while ((position = indexOf(all, EOF_BYTES, lastPosition)) != -1
                    && indexOf(all, EOF_BYTES, position + EOF_BYTES.length) != -1) {
                // partial file
                lastPosition = position + EOF_BYTES.length + 1;
                if (all.length - lastPosition <= 2) {
                    lastPosition = all.length;
                }

                if (pdfReader != null) try {
                    pdfReader.close();
                } catch (Exception ex) {
                }
                try {
                    // The prefix is validated from the in-memory bytes before anything is written.
                    pdfReader = new PdfReader(Arrays.copyOf(all, lastPosition));
                    Files.write(outFile.toPath(), Arrays.copyOfRange(all, 0, lastPosition));
                    pdfReader.close();
                    return true;
                } catch (Exception ignored) {
                }
            }

            return false;
        } finally {
            if (pdfReader != null) try {
                pdfReader.close();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * This is a naive search. It returns -1 when startIndex is past the last possible match.
     */
    private static int indexOf(byte[] outerArray, byte[] searchArray, int startIndex) {
        for (int i = startIndex; i < outerArray.length - searchArray.length + 1; ++i) {
            boolean found = true;
            for (int j = 0; j < searchArray.length; ++j) {
                if (outerArray[i + j] != searchArray[j]) {
                    found = false;
                    break;
                }
            }
            if (found) return i;
        }
        return -1;
    }

    /**
     * In-memory version of the same three strategies. Each one writes outFile before it is
     * validated.
     */
    public static boolean extractUsingByteArray(File signedFile, File outFile) throws IOException {
        byte[] all = Files.readAllBytes(signedFile.toPath());
        // first try: find EOF markers and cut after the second-to-last one
        List<Integer> eofs = new ArrayList<>();
        for (int i = 0; i < all.length - EOF_BYTES.length + 1; i++) {
            boolean ok = true;
            for (int j = 0; j < EOF_BYTES.length; j++) if (all[i+j] != EOF_BYTES[j]) { ok = false; break; }
            if (ok) eofs.add(i);
        }
        if (eofs.size() >= 2) {
            int cut = eofs.get(eofs.size() - 2) + EOF_BYTES.length;
            Files.write(outFile.toPath(), Arrays.copyOfRange(all, 0, cut));
            try {
                PdfReader r = new PdfReader(outFile.getAbsolutePath());
                r.close();
                return true;
            } catch (Exception ignored) {}
        }

        // fallback: try to cut at the offset given by a startxref value
        byte[] sxpat = "startxref".getBytes();
        // Scanning backwards, the "startxref" nearest the end of the file is tried first.
        for (int i = all.length - sxpat.length - 1; i >= 0; i--) {
            boolean m = true;
            for (int j = 0; j < sxpat.length; j++) if (all[i+j] != sxpat[j]) { m = false; break; }
            if (m) {
                // parse number
                int p = i + sxpat.length;
                // skip whitespace
                while (p < all.length && (all[p] == 13 || all[p] == 10 || all[p] == 32 || all[p] == 9)) p++;
                int start = p;
                while (p < all.length && all[p] >= '0' && all[p] <= '9') p++;
                if (p > start) {
                    try {
                        // Values beyond the int range throw here and are skipped.
                        int cut = Integer.parseInt(new String(all, start, p - start));
                        // Cuts at 0 or at or beyond the file end are ignored.
                        if (cut > 0 && cut < all.length) {
                            Files.write(outFile.toPath(), Arrays.copyOfRange(all, 0, cut));
                            try {
                                PdfReader r = new PdfReader(outFile.getAbsolutePath());
                                r.close();
                                return true;
                            } catch (Exception ignored) {}
                        }
                    } catch (Exception ignored) {}
                }
            }
        }

        // last ditch: cut at occurrences of " obj", last first
        byte[] objpat = " obj".getBytes();
        // The lower bound is 1024, matching the skip rule in the file-based " obj" strategy.
        for (int i = all.length - objpat.length - 1; i >= 1024; i--) {
            boolean m = true;
            for (int j = 0; j < objpat.length; j++) if (all[i+j] != objpat[j]) { m = false; break; }
            if (m) {
                int cut = i;
                Files.write(outFile.toPath(), Arrays.copyOfRange(all, 0, cut));
                try {
                    PdfReader r = new PdfReader(outFile.getAbsolutePath());
                    r.close();
                    return true;
                } catch (Exception ignored) {}
            }
        }

        return false;
    }
}
