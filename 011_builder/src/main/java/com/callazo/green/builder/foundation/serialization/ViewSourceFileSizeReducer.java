/*
 * Reads a signed view zip through SecureSignedZipStreamDataInputter, requires a source.cjv entry
 * and a valid signature, and parses that entry with a SAX builder that loads no external entities.
 * The one parsed document first feeds the download signature, computed before anything is removed,
 * then, pruned and written compactly, replaces source.cjv. Both replacements are layered over the
 * original entries by OverridingDataInputter, and DataIOUtility copies all entries into a newly
 * signed zip held in memory. Every failure reaches ReducerInteraction and the result is null.
 */
package com.callazo.green.builder.foundation.serialization;

import com.callazo.green.builder.foundation.ViewBuilderSourceFileInflatorDeflator;
import com.callazo.green.common.foundation.serialize.DataIOUtility;
import com.callazo.green.common.foundation.serialize.EntryInputStreamInfo;
import com.callazo.green.common.foundation.serialize.OverridingDataInputter;
import com.callazo.green.common.foundation.serialize.SecureSignedZipStreamDataInputter;
import com.callazo.green.common.foundation.serialize.SecureSignedZipStreamDataOutputter;
import com.callazo.green.common.foundation.serialize.ViewBuilderInputterInteraction;
import com.callazo.green.common.foundation.serialize.view.XMLOutputter2;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.zip.Deflater;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * Makes a smaller copy of a signed view file for download. The copy keeps every entry, but
 * source.cjv loses its revision-history elements and its indentation, entries are compressed at the
 * best level, and the download signature of the original is stored in the download.signature entry
 * (unless one is already there), so the copy reports the same download signature as the original.
 * The copy is signed again and is itself a valid view file.
 */
public class ViewSourceFileSizeReducer {
    private static final String SOURCE_ENTRY = "source.cjv";
    /**
     * Elements of this name are removed at any depth, together with everything inside them.
     */
    private static final String REVISION_HISTORY = "revision-history";

    /**
     * Receives the outcomes reduceFileSizeToByteArray reports instead of throwing.
     */
    public interface ReducerInteraction {
        void reportFileIsNotCorrectType(File sourceFile);

        void reportFileSignatureIsInvalid(File sourceFile);

        boolean shouldOverwriteFile(File outputFile);

        void reportUnknownError(Exception e);
    }

    /**
     * Returns the reduced file as bytes, or null after telling the interaction why not: not a view
     * file (no entries or no source.cjv), an invalid signature, or another error.
     */
    public static byte[] reduceFileSizeToByteArray(File sourceFile, ReducerInteraction interaction) {
        try {
            // Collects the signature check while the inputter reads; isValid is only asked after
            // reading is complete.
            ViewBuilderInputterInteraction signatureInteraction = new ViewBuilderInputterInteraction();
            SecureSignedZipStreamDataInputter dataInputter;
            // The zip stream is closed straight after the inputter is built, so the entries asked
            // for later come from what the inputter read during construction.
            try (ZipInputStream zipInputStream = new ZipInputStream(new FileInputStream(sourceFile))) {
                dataInputter = new SecureSignedZipStreamDataInputter(zipInputStream, signatureInteraction);
            }
            EntryInputStreamInfo sourceEntry = dataInputter.getInputStream(SOURCE_ENTRY);
            // Checked before the signature, so a file without source.cjv is reported as the wrong
            // type even when it is unsigned.
            if (sourceEntry == null) {
                interaction.reportFileIsNotCorrectType(sourceFile);
                return null;
            }
            if (!signatureInteraction.isValid()) {
                interaction.reportFileSignatureIsInvalid(sourceFile);
                return null;
            }

            Document document = createSAXBuilder().build(sourceEntry.inputStream);
            OverridingDataInputter reduced = new OverridingDataInputter(dataInputter);
            // Only when the file stores no signature: the hash comes from the document before
            // revision history is removed, so it equals the original's; a stored signature is
            // copied unchanged with the other entries. A hash of -26 is stored as the ASCII text
            // "-1a".
            if (dataInputter.getInputStream(ViewBuilderSourceFileInflatorDeflator.DOWNLOAD_SIGNATURE_ENTRY) == null) {
                Integer signature = ViewBuilderSourceFileInflatorDeflator.calculateDownloadSignature(document);
                reduced.overrideEntry(ViewBuilderSourceFileInflatorDeflator.DOWNLOAD_SIGNATURE_ENTRY,
                    Integer.toString(signature, 16).getBytes(StandardCharsets.US_ASCII));
            }
            removeRevisionHistory(document.getRootElement());
            // Replaces the original source.cjv bytes in the copy; entries not overridden pass
            // through as read.
            reduced.overrideEntry(SOURCE_ENTRY, toCompactXML(document));

            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ZipOutputStream zipOutputStream = new ZipOutputStream(bytes);
            // Set before any entry is written, so every entry uses it.
            zipOutputStream.setLevel(Deflater.BEST_COMPRESSION);
            SecureSignedZipStreamDataOutputter dataOutputter = new SecureSignedZipStreamDataOutputter(zipOutputStream);
            DataIOUtility.writeOut(reduced, dataOutputter);
            // Closing finishes the signed zip in the buffer, which toByteArray then reads.
            dataOutputter.close();
            return bytes.toByteArray();
        } catch (Exception e) {
            // Parse errors, I/O errors and signing errors all end here and give null.
            interaction.reportUnknownError(e);
        }
        return null;
    }

    private static void removeRevisionHistory(Element element) {
        List<Element> revisionHistories = new ArrayList<Element>();
        // A matched element is not descended into, since it is removed whole.
        for (Iterator iterator = element.getChildren().iterator(); iterator.hasNext(); ) {
            Element child = (Element) iterator.next();
            if (REVISION_HISTORY.equals(child.getName()))
                revisionHistories.add(child);
            else
                removeRevisionHistory(child);
        }
        // Removal waits until the loop is done, so the children list is not changed while it is
        // being iterated.
        for (Element revisionHistory : revisionHistories)
            element.removeContent(revisionHistory);
    }

    private static byte[] toCompactXML(Document document) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The compact format trims whitespace, so the indentation of the original source is
        // dropped.
        XMLOutputter2 outputter = new XMLOutputter2(Format.getCompactFormat());
        OutputStreamWriter writer = new OutputStreamWriter(bytes, StandardCharsets.UTF_8);
        outputter.output(document, writer);
        // Closing flushes the writer's buffered characters into the byte array before it is read.
        writer.close();
        return bytes.toByteArray();
    }

    private static SAXBuilder createSAXBuilder() {
        SAXBuilder builder = new SAXBuilder();
        // With external entities off and every entity resolved to empty input, a DOCTYPE or entity
        // reference in source.cjv reads no file or network resource.
        builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
        builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        builder.setEntityResolver(new EntityResolver() {
            public InputSource resolveEntity(String publicId, String systemId) {
                return new InputSource(new StringReader(""));
            }
        });
        return builder;
    }
}
