/*
 * Tests ViewBuilderSourceFileInflatorDeflator on signed view zips built by ViewFiles. The download
 * signature comes from selected parts of source.cjv or from a stored download.signature entry, and
 * is null for tampered or unsigned files; deflate and inflate give a smaller valid copy; lockFile
 * rewrites info.xml and re-signs, or reports once and leaves the original bytes.
 * ViewFiles.Recorder collects reports as text such as "wrong type notes.view".
 */
package com.callazo.green.builder.foundation;

import com.callazo.green.common.SourceFileInflatorDeflatorInteraction;
import com.callazo.green.common.foundation.serialize.OverridingDataInputter;
import com.callazo.green.common.foundation.serialize.SecureSignedZipStreamDataInputter;
import com.callazo.green.common.foundation.serialize.ViewBuilderInputterInteraction;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static com.callazo.green.builder.foundation.ViewFiles.cjv;
import static com.callazo.green.builder.foundation.ViewFiles.entries;
import static com.callazo.green.builder.foundation.ViewFiles.signedZip;
import static com.callazo.green.builder.foundation.ViewFiles.text;
import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

class ViewBuilderSourceFileInflatorDeflatorTest {
    @TempDir
    File dir;

    private final ViewBuilderSourceFileInflatorDeflator views = new ViewBuilderSourceFileInflatorDeflator();

    /**
     * The style holds one attribute that counts toward the signature and one that does not, and
     * the revision history is left out by both the signature and deflate.
     */
    private static final String SOURCE = cjv(
        "<panel name=\"p\"><style color=\"red\" font-family=\"Arial\"/>"
            + "<revision-history><entry who=\"x\"/></revision-history></panel>");

    private File view(String name, String source) throws Exception {
        // The info.xml description has a non-ASCII character so the locking test can check how it
        // is written back.
        return signedZip(new File(dir, name), "source.cjv", source, "info.xml", "<info><description value=\"K\u00fchlung\"/></info>");
    }

    @Test
    void downloadSignatureIsTheFilteredSourceHash() throws Exception {
        // "panel" "name" "p" "style" "color" "red": font-family and the revision history are left out.
        assertEquals("46ae6886", views.getDownloadSignature(view("a.view", SOURCE)));
    }

    @Test
    void downloadSignatureIgnoresAttributeOrderAndFilteredAttributes() throws Exception {
        // font-family changes value and moves first, yet the signature stays; only changing color
        // alters it.
        String reordered = cjv("<panel name=\"p\"><style font-family=\"Courier\" color=\"red\"/></panel>");
        String otherColor = cjv("<panel name=\"p\"><style color=\"blue\" font-family=\"Arial\"/></panel>");
        String signature = views.getDownloadSignature(view("a.view", SOURCE));
        assertEquals(signature, views.getDownloadSignature(view("b.view", reordered)));
        assertNotEquals(signature, views.getDownloadSignature(view("c.view", otherColor)));
    }

    @Test
    void storedDownloadSignatureWinsWhenTheZipIsValid() throws Exception {
        // A stored value is returned as written, even though it is not the hash of the source.
        File file = signedZip(new File(dir, "s.view"), "source.cjv", SOURCE, "download.signature", "-1a");
        assertEquals("-1a", views.getDownloadSignature(file));
    }

    @Test
    void invalidZipSignatureGivesNoDownloadSignature() throws Exception {
        File file = signedZip(new File(dir, "s.view"), "source.cjv", SOURCE, "download.signature", "1a");
        // Changing an entry after signing makes the zip signature invalid, so even the stored
        // value is not returned.
        ViewFiles.tamper(file, "download.signature", "2b");
        assertNull(views.getDownloadSignature(file));
        // An unsigned zip gives null in the same way.
        File unsigned = ViewFiles.plainZip(new File(dir, "u.view"), "source.cjv", SOURCE.getBytes());
        assertNull(views.getDownloadSignature(unsigned));
    }

    @Test
    void deflateThenInflateGivesASmallerValidViewWithTheSameSignature() throws Exception {
        // Two hundred history entries make the revision history most of the source, so removing it
        // must shrink the file.
        StringBuilder history = new StringBuilder();
        for (int i = 0; i < 200; i++)
            history.append("\n      <entry who=\"someone\" when=\"2020-01-").append(i).append("\"/>");
        File original = view("big.view", cjv("   <panel name=\"p\">\n      <style color=\"red\"/>\n   </panel>\n"
            + "   <revision-history>" + history + "\n   </revision-history>"));
        ViewFiles.Recorder recorder = new ViewFiles.Recorder();

        byte[] deflated = views.deflate(original, recorder);
        File inflated = new File(dir, "inflated.view");
        views.inflate(deflated, inflated, recorder);

        assertEquals(List.of(), recorder.reports);
        assertTrue(inflated.length() < original.length());
        // inflate writes the deflated bytes to disk unchanged.
        assertArrayEquals(deflated, Files.readAllBytes(inflated.toPath()));
        // Equal because deflate stored the original's signature in the copy before dropping the
        // history.
        assertEquals(views.getDownloadSignature(original), views.getDownloadSignature(inflated));
        Map<String, byte[]> entries = entries(inflated);
        assertFalse(text(entries, "source.cjv").contains("revision-history"));
        assertEquals(text(entries(original), "info.xml"), text(entries, "info.xml"));
    }

    @Test
    void deflateReportsWrongTypeAndInvalidSignature() throws Exception {
        ViewFiles.Recorder recorder = new ViewFiles.Recorder();
        // Plain text is no zip, so deflate finds no source.cjv and reports the wrong type.
        File notAZip = new File(dir, "notes.view");
        Files.writeString(notAZip.toPath(), "plain text");
        assertNull(views.deflate(notAZip, recorder));

        File tampered = view("t.view", SOURCE);
        // A view whose source was changed after signing is reported as an invalid signature.
        ViewFiles.tamper(tampered, "source.cjv", cjv("<panel name=\"q\"/>"));
        assertNull(views.deflate(tampered, recorder));
        assertEquals(List.of("wrong type notes.view", "invalid signature t.view"), recorder.reports);
    }

    @Test
    void lockFileSetsTheFlagsAndReSignsTheFile() throws Exception {
        File file = view("plant.view", SOURCE);
        String signatureBefore = views.getDownloadSignature(file);
        ViewFiles.Recorder recorder = new ViewFiles.Recorder();

        assertTrue(views.lockFile(file, recorder));

        assertEquals(List.of(), recorder.reports);
        // Re-reading the locked file through the signature check proves lockFile signed it again.
        ViewBuilderInputterInteraction interaction = new ViewBuilderInputterInteraction();
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(file))) {
            new SecureSignedZipStreamDataInputter(in, interaction);
        }
        assertTrue(interaction.isValid());
        String info = text(entries(file), "info.xml");
        // The newline and three-space indent show info.xml is written indented.
        assertTrue(info.contains("\n   <is-locked-from-user value=\"true\""), info);
        assertTrue(info.contains("<last-saved-file-name value=\"plant.view\""), info);
        // The non-ASCII description comes back as a character reference.
        assertTrue(info.contains("K&#xfc;hlung"), info);
        // Locking leaves source.cjv byte for byte, so the download signature is unchanged too.
        assertEquals(SOURCE, text(entries(file), "source.cjv"));
        assertEquals(signatureBefore, views.getDownloadSignature(file));
    }

    @Test
    void lockFileLeavesFilesWithABadSignatureOrNoInfoAlone() throws Exception {
        File tampered = view("t.view", SOURCE);
        // info.xml changed after signing, so the signature check fails.
        ViewFiles.tamper(tampered, "info.xml", "<info/>");
        byte[] before = Files.readAllBytes(tampered.toPath());
        // A signed view without info.xml is reported as the wrong type.
        File noInfo = signedZip(new File(dir, "n.view"), "source.cjv", SOURCE);
        ViewFiles.Recorder recorder = new ViewFiles.Recorder();

        assertFalse(views.lockFile(tampered, recorder));
        assertFalse(views.lockFile(noInfo, recorder));

        assertEquals(List.of("invalid signature t.view", "wrong type n.view"), recorder.reports);
        assertArrayEquals(before, Files.readAllBytes(tampered.toPath()));
    }

    @Test
    void lockFileOnAFullDiskReportsTheFailure() throws Exception {
        File full = new File("/dev/full");
        assumeTrue(full.exists());
        // Redirects the final write to /dev/full so it fails after locking has prepared the
        // entries.
        ViewBuilderSourceFileInflatorDeflator fullDisk = new ViewBuilderSourceFileInflatorDeflator() {
            protected boolean writeOutFile(File originalFile, OverridingDataInputter inputter, SourceFileInflatorDeflatorInteraction interaction) {
                return super.writeOutFile(full, inputter, interaction);
            }
        };
        ViewFiles.Recorder recorder = new ViewFiles.Recorder();
        assertFalse(fullDisk.lockFile(view("plant.view", SOURCE), recorder));
        assertEquals(1, recorder.reports.size());
    }

    @Test
    void lockFileThatFailsWhileWritingEntriesKeepsTheOriginal() throws Exception {
        File file = view("plant.view", SOURCE);
        byte[] before = Files.readAllBytes(file.toPath());
        ViewBuilderSourceFileInflatorDeflator failing = new ViewBuilderSourceFileInflatorDeflator() {
            protected boolean writeOutFile(File originalFile, OverridingDataInputter inputter, SourceFileInflatorDeflatorInteraction interaction) {
                // the outputter refuses this last entry, after the others are written
                inputter.overrideEntry("bad\npath", new byte[0]);
                return super.writeOutFile(originalFile, inputter, interaction);
            }
        };
        ViewFiles.Recorder recorder = new ViewFiles.Recorder();
        assertFalse(failing.lockFile(file, recorder));
        assertEquals(1, recorder.reports.size());
        // The failed write leaves the original file's bytes as they were.
        assertArrayEquals(before, Files.readAllBytes(file.toPath()));
    }

    @Test
    void aTruncatedFileIsReportedAndReleased() throws Exception {
        File proc = new File("/proc/self/fd");
        assumeTrue(proc.isDirectory());
        File file = view("cut.view", SOURCE);
        byte[] bytes = Files.readAllBytes(file.toPath());
        // Cutting the file in half breaks the zip partway through reading.
        Files.write(file.toPath(), Arrays.copyOf(bytes, bytes.length / 2));
        ViewFiles.Recorder recorder = new ViewFiles.Recorder();

        assertNull(views.getDownloadSignature(file));
        assertFalse(views.lockFile(file, recorder));

        // Only lockFile reports; getDownloadSignature takes no interaction and just returns null.
        assertEquals(1, recorder.reports.size());
        // Every open descriptor of this process is checked, so a stream left open after the failed
        // reads would show up as a link to the file.
        for (File fd : proc.listFiles()) {
            try {
                // toRealPath resolves any links in the temporary directory's path, so it can match
                // the targets the descriptor links point to.
                assertNotEquals(file.toPath().toRealPath(), Files.readSymbolicLink(fd.toPath()));
            } catch (NoSuchFileException gone) {
                // the directory stream's own descriptor
            }
        }
    }
}
