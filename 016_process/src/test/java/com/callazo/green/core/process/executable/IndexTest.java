/*
 * Tests the index shell command on a FieldFixture device. It shows the device's index file read
 * back over the connection, saves an index built from the database into the system directory, and
 * reports the errors outside a device, with no index and for an unknown subcommand.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.core.database.CoreDatabaseServer;
import com.callazo.green.core.main.CoreProduct;
import com.callazo.green.core.process.ShellFixture;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.Properties;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class IndexTest {
    private FieldFixture f;

    @BeforeEach
    void start() throws Exception {
        f = new FieldFixture("idxnet", 4421);
    }

    @AfterEach
    void stop() {
        f.stop();
    }

    @Test
    void showsTheIndexFileOfTheDeviceSortedWithTheMarkerOnlyWhenAsked() throws Exception {
        StringBuilder big = new StringBuilder();
        // Sixty entries padded to two digits, so program-00 sorts before program-10; the file is
        // large enough to need several reads.
        for (int i = 0; i < 60; i++)
            big.append("program-").append(i < 10 ? "0" : "").append(i).append(" = p").append(i).append('\n');
        // summary-marker and model-name come first in the file, yet the output starts with
        // modification-date, so the lines are shown sorted.
        f.device.getFieldServices().addFile(94, "index", ("summary-marker = abc\nmodel-name = m1\n" + big)
                .getBytes(StandardCharsets.ISO_8859_1));
        ShellFixture.Result r = f.at(f.dev, "index");
        String today = LocalDate.now().toString();
        assertTrue(r.out.startsWith("modification-date = "), r.out + r.err);
        assertTrue(r.out.contains("model-name = m1\nprogram-00 = p0\n"), r.out);
        assertTrue(r.out.contains("program-59 = p59\n"), r.out); // read over several requests
        // The marker line is hidden by default and shown only with show v.
        assertFalse(r.out.contains("summary-marker"), r.out);
        assertTrue(f.at(f.dev, "index show v").out.contains("summary-marker = abc\n"));
    }

    @Test
    void savesTheIndexMadeFromTheDatabase() throws Exception {
        // The argument becomes the model name, stored both on the device node and in the saved
        // file.
        ShellFixture.Result r = f.at(f.dev, "index save AHU-7");
        assertEquals("Index File Saved for: " + f.dev + "\n", r.out, r.err);
        assertEquals("AHU-7", CoreDatabaseServer.getNodeValue(f.dev + "/~modelname"));
        Properties saved = new Properties();
        // The file is saved below the system directory under devices/<instance>/index.txt, in a
        // form Properties.load reads.
        try (FileInputStream in = new FileInputStream(new File(CoreProduct.getSystemDir(), "devices/4421/index.txt"))) {
            saved.load(in);
        }
        assertEquals("AHU-7", saved.getProperty("model-name"));
        assertEquals("8:4421", saved.getProperty("device-id"));
    }

    @Test
    void aDeviceWithoutIndexOrOutsideADeviceIsReported() throws Exception {
        ShellFixture.Result r = f.at(f.dev, "index show");
        // With no index file on the device, the command writes a note to output and the error to
        // the error stream.
        assertEquals("Did not find index in device to read modification-date.\n", r.out);
        assertEquals("Error: Could not read index file from device " + f.dev + "\n", r.err);
        assertEquals("Current location must be on a device node to generate an index file.\n", f.at(f.net, "index save").err);
        // An unknown subcommand prints a question on output rather than an error.
        assertEquals("index What?\n", f.at(f.dev, "index drop").out);
    }
}
