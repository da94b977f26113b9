/*
 * Writes a document as a zip file whose entries are taken from its template's zip, in the
 * template's order. The mimetype entry is written first and stored uncompressed. Each remaining
 * template path is then written either as the serialized in-memory entry the document holds for it
 * or as the template's own bytes. If writing fails, the partial file is deleted and the error is
 * rethrown unchecked.
 */
package com.java.ctrlspecbuilder.odt.document;

import com.callazo.green.common.foundation.serialize.EntryInputStreamInfo;
import com.callazo.green.common.foundation.serialize.ZipStreamDataInputter;
import com.java.ctrlspecbuilder.odt.document.updateentries.UpdateEntry;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

/**
 * Writes a document out as an OpenDocument file: every entry of its template, with the entries
 * changed in memory (content.xml, styles.xml) in place of the template's. The "mimetype" entry
 * goes first and uncompressed, as the format requires.
 */
public class Writer {

    /**
     * Writes DIRECTORY/NAME.odt (the folder is made when missing) and returns that file.
     * @throws IllegalStateException when the file cannot be written
     */
    public static File writeOut(Document document, File directory) {
        // The result of mkdirs is not checked. A folder that cannot be made shows up as an
        // IOException from FileOutputStream and is turned into an IllegalStateException below.
        directory.mkdirs();
        File file = new File(directory, document.getName() + ".odt");
        ZipStreamDataInputter inputter = document.getDocumentTemplate().getDocumentTemplateZipInputter();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            EntryInputStreamInfo mimetype = inputter.getInputStream(Odf.MIMETYPE);
            // A template without a mimetype entry gets the OpenDocument text type written instead.
            byte[] mimetypeBytes = mimetype != null ? readAll(mimetype.inputStream)
                : "application/vnd.oasis.opendocument.text".getBytes(StandardCharsets.US_ASCII);
            ZipEntry mimetypeEntry = new ZipEntry(Odf.MIMETYPE);
            // ZipOutputStream needs the size and the CRC of a STORED entry before putNextEntry, so
            // both are computed from the bytes first.
            mimetypeEntry.setMethod(ZipEntry.STORED);
            mimetypeEntry.setSize(mimetypeBytes.length);
            CRC32 crc = new CRC32();
            crc.update(mimetypeBytes);
            mimetypeEntry.setCrc(crc.getValue());
            zip.putNextEntry(mimetypeEntry);
            zip.write(mimetypeBytes);
            zip.closeEntry();

            // Only paths the template lists are written. An in-memory entry at such a path
            // replaces the template's bytes for it.
            for (String entryPath : inputter.getEntryPaths()) {
                if (Odf.MIMETYPE.equals(entryPath)) {
                    continue;
                }
                UpdateEntry updateEntry = document.getUpdateEntry(entryPath);
                byte[] bytes = updateEntry != null ? serialize(updateEntry) : readAll(inputter.getInputStream(entryPath).inputStream);
                zip.putNextEntry(new ZipEntry(entryPath));
                zip.write(bytes);
                zip.closeEntry();
            }
        } catch (IOException e) {
            // By the time this catch runs, try-with-resources has already closed the stream, so
            // the partial file can be deleted.
            file.delete();
            throw new IllegalStateException("Unable to write " + file, e);
        }
        return file;
    }

    /**
     * Writes the entry's XML as UTF-8, with no added indentation or line breaks.
     */
    private static byte[] serialize(UpdateEntry updateEntry) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        OutputFormat format = new OutputFormat();
        format.setEncoding("UTF-8");
        XMLWriter writer = new XMLWriter(out, format);
        writer.write(updateEntry.getXml());
        writer.flush();
        return out.toByteArray();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try (InputStream stream = in) {
            return stream.readAllBytes();
        }
    }
}
