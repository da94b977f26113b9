/*
 * Handles view-builder archives, which are signed zips. inflate writes bytes to a file. deflate
 * hands the file to ViewSourceFileSizeReducer and forwards its callbacks to the caller's
 * interaction. getDownloadSignature returns a stored hex signature if the archive has one, or else
 * a hash over the source.cjv XML tree. lockFile rewrites info.xml with lock markers and writes the
 * whole archive back through a signed outputter. Most failures are printed or reported to the
 * interaction rather than thrown.
 */
package com.callazo.green.builder.foundation;

import com.callazo.green.builder.foundation.serialization.ViewSourceFileSizeReducer;
import com.callazo.green.common.CJException;
import com.callazo.green.common.FileHelper;
import com.callazo.green.common.SourceFileInflatorDeflator;
import com.callazo.green.common.SourceFileInflatorDeflatorInteraction;
import com.callazo.green.common.foundation.serialize.DataIOUtility;
import com.callazo.green.common.foundation.serialize.DataInputter;
import com.callazo.green.common.foundation.serialize.EntryInputStreamInfo;
import com.callazo.green.common.foundation.serialize.OverridingDataInputter;
import com.callazo.green.common.foundation.serialize.SecureSignedZipStreamDataInputter;
import com.callazo.green.common.foundation.serialize.SecureSignedZipStreamDataOutputter;
import com.callazo.green.common.foundation.serialize.SignedZipStreamInputterInteraction;
import com.callazo.green.common.foundation.serialize.ViewBuilderInputterInteraction;
import com.callazo.green.common.foundation.serialize.view.XMLOutputter2;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class ViewBuilderSourceFileInflatorDeflator implements SourceFileInflatorDeflator {
    /**
     * An entry whose text, read as hexadecimal, is used in place of a computed signature.
     */
    public static final String DOWNLOAD_SIGNATURE_ENTRY = "download.signature";

    public void initializeForInflate() throws CJException {
    }

    /**
     * Write errors reach the interaction through writeBytesAsFile; no CJException is thrown from
     * here.
     */
    public void inflate(byte[] bytesToInflate, File outputFile, SourceFileInflatorDeflatorInteraction interaction) throws CJException {
        writeBytesAsFile(bytesToInflate, outputFile, interaction);
    }

    public void writeBytesAsFile(byte[] bytesToInflate, File outputFile, final SourceFileInflatorDeflatorInteraction interaction) {
        FileOutputStream fileOutputStream = null;
        try {
            fileOutputStream = new FileOutputStream(outputFile);
            BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(fileOutputStream);
            bufferedOutputStream.write(bytesToInflate);
            // The explicit closes flush the buffered data before the quiet close in finally. Any
            // exception is printed and reported as an unknown error.
            bufferedOutputStream.close();
            fileOutputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
            interaction.reportUnknownError(e);
        } finally {
            FileHelper.closeQuiet(fileOutputStream);
        }
    }

    public void shutdown() {
    }

    public byte[] deflate(File fileToDeflate, final SourceFileInflatorDeflatorInteraction interaction) throws CJException {
        // An anonymous adapter passes each reducer callback unchanged to the caller's interaction.
        return ViewSourceFileSizeReducer.reduceFileSizeToByteArray(fileToDeflate, new ViewSourceFileSizeReducer.ReducerInteraction() {
            public void reportFileIsNotCorrectType(File sourceFile) {
                interaction.reportFileIsNotCorrectType(sourceFile);
            }

            public void reportFileSignatureIsInvalid(File sourceFile) {
                interaction.reportFileSignatureIsInvalid(sourceFile);
            }

            public boolean shouldOverwriteFile(File outputFile) {
                return interaction.shouldOverwriteFile(outputFile);
            }

            public void reportUnknownError(Exception e) {
                interaction.reportUnknownError(e);
            }
        });
    }

    public String getDownloadSignature(File file) throws CJException {
        Integer downloadSignature = getDownloadSignatureInternal(file);
        if (downloadSignature == null)
            return null;
        // The signature is formatted in lowercase hexadecimal with its sign kept: 255 gives "ff"
        // and -26 gives "-1a". Null means none could be obtained.
        return Integer.toString(downloadSignature, 16);
    }

    /**
     * Returns null when the signature check fails, when neither entry exists, or when any
     * exception occurs; exceptions are printed and swallowed.
     */
    private Integer getDownloadSignatureInternal(File file) {
        Integer signature = null;
        FileInputStream fileInputStream = null;
        ZipInputStream zipInputStream = null;
        try {
            fileInputStream = new FileInputStream(file);
            zipInputStream = new ZipInputStream(fileInputStream);
            SignedZipStreamInputterInteraction signatureInteraction = new ViewBuilderInputterInteraction();
            DataInputter dataInputter = new SecureSignedZipStreamDataInputter(zipInputStream, signatureInteraction);
            // The validity flag is read from the interaction only after the inputter has been
            // constructed with it.
            if (signatureInteraction.isValid()) {
                // a stored signature takes precedence over one computed from the source
                EntryInputStreamInfo inputStream = dataInputter.getInputStream(DOWNLOAD_SIGNATURE_ENTRY);
                if (inputStream != null) {
                    // The buffer is sized from the entry's recorded size. Text that is not valid
                    // hex throws NumberFormatException, which is caught below and gives null.
                    byte[] buffer = new byte[inputStream.size];
                    inputStream.inputStream.read(buffer);
                    String signatureString = new String(buffer);
                    zipInputStream.close();
                    fileInputStream.close();
                    return Integer.parseInt(signatureString, 16);
                }

                // Without a stored signature, one is computed from the parsed source document.
                EntryInputStreamInfo entry = dataInputter.getInputStream("source.cjv");
                if (entry != null) {
                    signature = calculateDownloadSignature(entry);
                }
            }
            zipInputStream.close();
            fileInputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            FileHelper.closeQuiet(zipInputStream);
            FileHelper.closeQuiet(fileInputStream);
        }
        return signature;
    }

    private static SAXBuilder createSAXBuilder() {
        SAXBuilder builder = new SAXBuilder();
        // External general and parameter entities are switched off, and any entity the parser asks
        // for resolves to empty input, so parsing reads nothing outside the stream.
        builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
        builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        builder.setEntityResolver(new EntityResolver() {
            public InputSource resolveEntity(String publicId, String systemId) {
                return new InputSource(new StringReader(""));
            }
        });
        return builder;
    }

    /**
     * A parse failure is printed and gives null.
     */
    private static Integer calculateDownloadSignature(EntryInputStreamInfo cjvEntry) {
        try {
            SAXBuilder builder = createSAXBuilder();
            Document document = builder.build(cjvEntry.inputStream);
            return calculateDownloadSignature(document);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * A mutable holder, so every recursive call accumulates into the same int.
     */
    private static class SignatureValue {
        public int signature;
    }

    /**
     * The root element's own name, text and attributes are not hashed; only its descendants are. A
     * root with no children gives 0.
     */
    public static Integer calculateDownloadSignature(Document cjvDocument) {
        SignatureValue signatureValue = new SignatureValue();
        calculateDownloadSignatureForElement(cjvDocument.getRootElement(), signatureValue);
        return signatureValue.signature;
    }

    /**
     * Walks children depth-first. For each child the filter admits, the hash takes its name, its
     * trimmed text if non-empty, and each attribute's name then value, before recursing.
     * Attributes are sorted by name ignoring case, so their order in the file does not change the
     * result. A child rejected by the filter is skipped together with its whole subtree.
     */
    private static void calculateDownloadSignatureForElement(Element element, SignatureValue signatureValue) {
        for (Iterator childIterator = element.getChildren().iterator(); childIterator.hasNext(); ) {
            Element childElement = (Element) childIterator.next();
            if (!DownloadSignatureFilter.includeElement(childElement))
                continue;

            List attributes = DownloadSignatureFilter.includeAttributes(childElement);
            Collections.sort(attributes, (new Comparator() {
                public int compare(Object o1, Object o2) {
                    Attribute a1 = (Attribute) o1;
                    Attribute a2 = (Attribute) o2;
                    return a1.getName().compareToIgnoreCase(a2.getName());
                }
            }));
            addToSignature(childElement.getName(), signatureValue);
            String textValue = childElement.getTextTrim();
            if (textValue != null && textValue.length() != 0)
                addToSignature(childElement.getTextTrim(), signatureValue);

            for (Iterator attributeIterator = attributes.iterator(); attributeIterator.hasNext(); ) {
                Attribute attribute = (Attribute) attributeIterator.next();
                addToSignature(attribute.getName(), signatureValue);
                addToSignature(attribute.getValue(), signatureValue);
            }
            calculateDownloadSignatureForElement(childElement, signatureValue);
        }
    }

    /**
     * Folds each character as h = h * 87 + c, letting int overflow wrap. Starting from 0, "ab"
     * gives 97 and then 97 * 87 + 98 = 8537. Because the hash carries over between calls, each
     * string's contribution depends on everything hashed before it.
     */
    private static void addToSignature(String string, SignatureValue signatureValue) {
        if (string.length() == 0)
            return;
        for (int i = 0; i < string.length(); i++) {
            signatureValue.signature = (signatureValue.signature * 87) + string.charAt(i);
        }
    }

    public boolean lockFile(File file, SourceFileInflatorDeflatorInteraction interaction) {
        try {
            FileInputStream fileInputStream = new FileInputStream(file);
            ZipInputStream zipInputStream = new ZipInputStream(fileInputStream);
            SignedZipStreamInputterInteraction signatureInteraction = new ViewBuilderInputterInteraction();
            DataInputter dataInputter;
            try {
                dataInputter = new SecureSignedZipStreamDataInputter(zipInputStream, signatureInteraction);
            } finally {
                // The zip streams are closed as soon as the inputter is built; entries are fetched
                // from the inputter afterwards.
                zipInputStream.close();
                fileInputStream.close();
            }
            // An archive failing the signature check is reported and left unchanged.
            if (!signatureInteraction.isValid()) {
                interaction.reportFileSignatureIsInvalid(file);
                return false;
            }
            // Without info.xml the file is treated as the wrong type.
            EntryInputStreamInfo info = dataInputter.getInputStream("info.xml");
            if (info == null) {
                interaction.reportFileIsNotCorrectType(file);
                return false;
            }
            SAXBuilder builder = createSAXBuilder();
            Document document = builder.build(info.inputStream);
            // The lock markers are added to the parsed info.xml, which then replaces that entry
            // before the archive is rewritten over the original file.
            markAsLocked(file, document);
            OverridingDataInputter overridingDataInputter = new OverridingDataInputter(dataInputter);
            overrideXML(overridingDataInputter, document, "info.xml");
            return writeOutFile(file, overridingDataInputter, interaction);
        } catch (Exception e) {
            // Any other failure is reported as unknown and the method returns false.
            interaction.reportUnknownError(e);
        }
        return false;
    }

    /**
     * Serializes the document in memory and registers the bytes as the new content of the entry.
     * Failures are only printed, so lockFile carries on.
     */
    private void overrideXML(OverridingDataInputter overridingDataInputter, Document document, String entryName) {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            saveXML(document, baos);
            overridingDataInputter.overrideEntry(entryName, baos.toByteArray());
            baos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Output is indented with three spaces and encoded in the format's own encoding. IOExceptions
     * are rethrown as JDOMException.
     */
    private void saveXML(Document document, OutputStream outStream) throws JDOMException {
        try {
            XMLOutputter2 outputter = new XMLOutputter2();
            Format format = outputter.getFormat();
            format.setIndent("   ");
            OutputStreamWriter writer = new OutputStreamWriter(outStream, format.getEncoding());
            outputter.output(document, writer);
        } catch (IOException e) {
            throw new JDOMException("generating XML failed: " + e.getMessage());
        }
    }

    /**
     * Each marker element is created under the root if missing, then given a "value" attribute, so
     * repeated locking updates the existing elements rather than adding duplicates. The saved name
     * is the bare file name, without its directory.
     */
    private void markAsLocked(File file, Document document) {
        Element lockedFromUserElement = document.getRootElement().getChild("is-locked-from-user");
        if (lockedFromUserElement == null) {
            lockedFromUserElement = new Element("is-locked-from-user");
            document.getRootElement().addContent(lockedFromUserElement);
        }
        lockedFromUserElement.setAttribute("value", "true");

        Element lastSavedAsElement = document.getRootElement().getChild("last-saved-file-name");
        if (lastSavedAsElement == null) {
            lastSavedAsElement = new Element("last-saved-file-name");
            document.getRootElement().addContent(lastSavedAsElement);
        }
        lastSavedAsElement.setAttribute("value", file.getName());
    }

    protected boolean writeOutFile(File originalFile, OverridingDataInputter overridingDataInputter, SourceFileInflatorDeflatorInteraction interaction) {
        FileOutputStream fileOutputStream = null;
        try {
            // The zip is built in memory, so the original file is opened (and truncated) only once
            // every entry is written. Failures are reported to the interaction and return false.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ZipOutputStream zipOutputStream = new ZipOutputStream(bytes);
            SecureSignedZipStreamDataOutputter dataOutputter = new SecureSignedZipStreamDataOutputter(zipOutputStream);
            DataIOUtility.writeOut(overridingDataInputter, dataOutputter);
            // The outputter wraps the zip stream, so it is closed first; the zip stream is then
            // closed to finish the archive in memory.
            dataOutputter.close();
            zipOutputStream.close();
            fileOutputStream = new FileOutputStream(originalFile);
            fileOutputStream.write(bytes.toByteArray());
            fileOutputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
            interaction.reportUnknownError(e);
            return false;
        } finally {
            FileHelper.closeQuiet(fileOutputStream);
        }
        return true;
    }
}
