/*
 * Tests TouchViewSourceFileInflatorDeflator on unsigned zips made by ViewFiles.plainZip. The
 * download signature folds the bytes of source.json, gql/gqlpaths.source and languages map
 * entries, skips others, and is the same when entries are stored encrypted under a _t name;
 * encrypted data that does not decrypt throws CJException. deflate and inflate copy the file's
 * bytes unchanged, and lockFile reports nothing and returns false.
 */
package com.callazo.green.builder.foundation;

import com.callazo.green.common.CJException;
import com.callazo.green.common.foundation.touchview.TeaByteEncryptor;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static com.callazo.green.builder.foundation.ViewFiles.plainZip;
import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

class TouchViewSourceFileInflatorDeflatorTest {
    @TempDir
    File dir;

    private final TouchViewSourceFileInflatorDeflator touch = new TouchViewSourceFileInflatorDeflator();
    private final TeaByteEncryptor tea = new TeaByteEncryptor();

    @Test
    void downloadSignatureHashesSourceGqlPathsAndLanguageMaps() throws Exception {
        // The CR LF in gqlpaths does not count, and images/x.png adds nothing, so the folded bytes
        // are a, b, c, d, e.
        File file = plainZip(new File(dir, "a.touch"),
            "source.json", "ab".getBytes(),
            "gql/gqlpaths.source", "c\r\nd".getBytes(),
            "languages/en.map", "e".getBytes(),
            "images/x.png", "ignored".getBytes());
        // "abcde" folded with *13: ((((97*13+98)*13+99)*13+100)*13+101)
        assertEquals(Integer.toString((((97 * 13 + 98) * 13 + 99) * 13 + 100) * 13 + 101, 16), touch.getDownloadSignature(file));
    }

    @Test
    void encryptedEntriesAreDecryptedFirst() throws Exception {
        File plain = plainZip(new File(dir, "p.touch"),
            "source.json", "{\"a\":1}".getBytes(),
            "gql/gqlpaths.source", "x/y\r\nz".getBytes(),
            "languages/en.map", "k=v\r\nl=w".getBytes(),
            "languages/de.map", "k=W".getBytes());
        // Three of the four entries hold the same content encrypted by TeaByteEncryptor under a _t
        // name, so equal signatures show that decryption happens before hashing.
        File encrypted = plainZip(new File(dir, "e.touch"),
            "source.json_t", tea.encrypt("{\"a\":1}".getBytes()),
            "gql/gqlpaths.source_t", tea.encrypt("x/y\r\nz".getBytes()),
            "languages/en.map", "k=v\r\nl=w".getBytes(),
            "languages/de.map_t", tea.encrypt("k=W".getBytes()));
        assertEquals(touch.getDownloadSignature(plain), touch.getDownloadSignature(encrypted));
    }

    @Test
    void corruptEncryptedEntryIsReported() throws Exception {
        // Plain bytes stored under an encrypted entry name.
        File file = plainZip(new File(dir, "c.touch"), "source.json_t", "not tea".getBytes());
        assertThrows(CJException.class, () -> touch.getDownloadSignature(file));
    }

    @Test
    void deflateAndInflateCopyTheBytes() throws Exception {
        File original = plainZip(new File(dir, "o.touch"), "source.json", "{}".getBytes());
        ViewFiles.Recorder recorder = new ViewFiles.Recorder();
        byte[] bytes = touch.deflate(original, recorder);
        File inflated = new File(dir, "i.touch");
        touch.inflate(bytes, inflated, recorder);
        assertArrayEquals(Files.readAllBytes(original.toPath()), Files.readAllBytes(inflated.toPath()));
        assertEquals(touch.getDownloadSignature(original), touch.getDownloadSignature(inflated));
        // Touch files are not locked: false, with nothing reported.
        assertFalse(touch.lockFile(inflated, recorder));
        assertEquals(List.of(), recorder.reports);
    }

    @Test
    void inflateOntoAFullDiskIsReported() {
        // Every write to /dev/full fails with no space left; where it does not exist the test is
        // skipped.
        File full = new File("/dev/full");
        assumeTrue(full.exists());
        assertThrows(CJException.class, () -> touch.inflate("{}".getBytes(), full, new ViewFiles.Recorder()));
    }
}
