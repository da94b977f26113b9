/*
 * Builds view source text and zip files for tests, reads zips back and rewrites them. signedZip
 * writes entries through the signed outputter. entries reads each entry, in stream order, into an
 * insertion-ordered map. tamper passes that map, with one entry swapped, back through plainZip, so
 * the other entries stay as they were but are no longer written by the signed outputter. Recorder
 * collects each report as text for tests to check.
 */
package com.callazo.green.builder.foundation;

import com.callazo.green.builder.foundation.serialization.CJVSerializerNamespace;
import com.callazo.green.common.SourceFileInflatorDeflatorInteraction;
import com.callazo.green.common.foundation.serialize.SecureSignedZipStreamDataOutputter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/** Makes the files the tests work on. */
class ViewFiles {
    static final String NS = CJVSerializerNamespace.XMLNS_URI;

    /** A view source document whose root holds the given XML. */
    static String cjv(String body) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<view xmlns=\"" + NS + "\">\n" + body + "\n</view>\n";
    }

    /** Writes a signed view file with the given entries (path, text). */
    static File signedZip(File file, String... pathsAndTexts) throws IOException {
        try (ZipOutputStream zipOutputStream = new ZipOutputStream(new FileOutputStream(file))) {
            SecureSignedZipStreamDataOutputter outputter = new SecureSignedZipStreamDataOutputter(zipOutputStream);
            // Arguments come in pairs: index i is the path and i + 1 its text. An odd count throws
            // ArrayIndexOutOfBoundsException on the last path.
            for (int i = 0; i < pathsAndTexts.length; i += 2)
                outputter.writeEntry(pathsAndTexts[i], pathsAndTexts[i + 1].getBytes(StandardCharsets.UTF_8));
            // The outputter is closed before try-with-resources closes the zip stream, so anything
            // it writes on close still reaches the file.
            outputter.close();
        }
        return file;
    }

    /** Writes a plain zip with the given entries (path, bytes). */
    static File plainZip(File file, Object... pathsAndBytes) throws IOException {
        try (ZipOutputStream zipOutputStream = new ZipOutputStream(new FileOutputStream(file))) {
            for (int i = 0; i < pathsAndBytes.length; i += 2) {
                // Each pair must be a String and a byte[], or the casts throw ClassCastException.
                zipOutputStream.putNextEntry(new ZipEntry((String) pathsAndBytes[i]));
                zipOutputStream.write((byte[]) pathsAndBytes[i + 1]);
                zipOutputStream.closeEntry();
            }
        }
        return file;
    }

    /** All entries of a zip, signature entry included, in order. */
    static Map<String, byte[]> entries(File file) throws IOException {
        // The insertion order lets tamper write entries back in their original order. For a
        // repeated name, the first position is kept with the last content.
        Map<String, byte[]> entries = new LinkedHashMap<>();
        try (ZipInputStream zipInputStream = new ZipInputStream(new FileInputStream(file))) {
            ZipEntry entry;
            while ((entry = zipInputStream.getNextEntry()) != null)
                entries.put(entry.getName(), zipInputStream.readAllBytes());
        }
        return entries;
    }

    /** Rewrites a zip, entries and the old signature kept, with one entry's content replaced. */
    static void tamper(File file, String entryPath, String newText) throws IOException {
        Map<String, byte[]> entries = entries(file);
        // Replacing an existing path keeps its position; a path not yet present is added at the
        // end.
        entries.put(entryPath, newText.getBytes(StandardCharsets.UTF_8));
        // Flattened to alternating path and bytes to match plainZip's arguments.
        List<Object> flat = new ArrayList<>();
        for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
            flat.add(entry.getKey());
            flat.add(entry.getValue());
        }
        plainZip(file, flat.toArray());
    }

    static String text(Map<String, byte[]> entries, String path) {
        // A path not in the map gives null, and new String then throws NullPointerException.
        return new String(entries.get(path), StandardCharsets.UTF_8);
    }

    /** Records what the program reports. */
    static class Recorder implements SourceFileInflatorDeflatorInteraction {
        final List<String> reports = new ArrayList<>();

        public void reportFileIsNotCorrectType(File sourceFile) {
            reports.add("wrong type " + sourceFile.getName());
        }

        public void reportFileSignatureIsInvalid(File sourceFile) {
            reports.add("invalid signature " + sourceFile.getName());
        }

        /**
         * Always true, so any existing output file is overwritten.
         */
        public boolean shouldOverwriteFile(File outputFile) {
            return true;
        }

        public void reportUnknownError(Exception e) {
            // Uses the exception's toString, so the report carries its class name as well as its
            // message.
            reports.add("error " + e);
        }
    }
}
