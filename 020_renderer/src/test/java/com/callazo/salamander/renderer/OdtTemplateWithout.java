/*
 * Makes a copy of the test OpenDocument template with every occurrence of one placeholder's text
 * deleted from content.xml, so tests can see how the renderer handles a template that lacks a
 * required placeholder. Every other entry is copied byte for byte under its own name, in the same
 * order.
 */
package com.callazo.salamander.renderer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * The test template with one placeholder taken out of its content.
 */
class OdtTemplateWithout {
    static byte[] placeholder(String name) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(OdtTemplate.bytes()));
             ZipOutputStream zip = new ZipOutputStream(out)) {
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                byte[] data = in.readAllBytes();
                if (entry.getName().equals("content.xml")) {
                    // Only content.xml is decoded as UTF-8 and edited, so a placeholder that also
                    // appears in styles.xml or another entry stays there.
                    data = new String(data, StandardCharsets.UTF_8).replace(OdtTemplate.placeholder(name), "").getBytes(StandardCharsets.UTF_8);
                }
                // The entry is rebuilt from its name alone, so it is written with the output
                // stream's default compression and carries none of the input entry's sizes or
                // method.
                zip.putNextEntry(new ZipEntry(entry.getName()));
                zip.write(data);
                zip.closeEntry();
            }
        }
        return out.toByteArray();
    }
}
