/*
 * Checks that PropertyFileUtils.updatePropertyFile writes a Properties set that Properties.load
 * reads back equal. The file it updates already exists, with a comment line and an older value for
 * one of the keys.
 */
package com.callazo.green.common;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The saved test device settings: a value updated in the file reads back unchanged. */
class PropertyFileUtilsTest {
    @TempDir
    Path dir;

    @Test
    void updatedValuesReadBackUnchanged() throws Exception {
        File file = dir.resolve("device.properties").toFile();
        Files.write(file.toPath(), "# saved\nfile.1.path=old\n".getBytes(StandardCharsets.ISO_8859_1));
        Properties props = new Properties();
        // The backslashes and the embedded newline must survive the write and load for the two
        // sets to be equal.
        props.setProperty("file.1.path", "C:\\devices\\new");
        props.setProperty("Description", "line one\nline two");
        PropertyFileUtils.updatePropertyFile(file, props);

        Properties read = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            read.load(in);
        }
        // Properties equality compares entries, so the comment line and the old value must not
        // show up as extra or changed entries.
        assertEquals(props, read);
    }
}
