/*
 * Reads a SAL library stored as a compressed archive and hands out its entries as streams.
 * attachFile opens the archive and validates it before the object is usable: the name must end in
 * ".sal", SalFileUtility must find a version for the file, and a "file_info.xml" entry must parse
 * as XML. After that, openFile reopens the archive, getEntryAsStream reads entries, and closeFile
 * releases it.
 */
package com.callazo.salamander.foundation.connection;

import com.callazo.green.common.foundation.serialize.CompressedArchiveDataLazyInputter;
import com.callazo.salamander.common.SalFileUtility;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.dom4j.io.SAXReader;

public class SalArchiveDataFormat implements SalFileDataFormat {

    /**
     * File given to attachFile; openFile reopens the archive from it.
     */
    private File salFile;
    /**
     * Null until attachFile succeeds, and set back to null when validation fails; isFileAttached
     * reports this.
     */
    private CompressedArchiveDataLazyInputter dataFile = null;

    public SalArchiveDataFormat() {
    }

    public void attachFile(File salFile) throws SalConnectionException {
        try {
            this.salFile = salFile;
            dataFile = new CompressedArchiveDataLazyInputter(salFile);
        } catch (IOException e) {
            throw new SalConnectionException("The library, " + salFile.getName() + ", is corrupt or not a valid SAL library.", e);
        }

        // On a failed check the archive is closed and dropped, so a rejected file never stays
        // attached, and the original exception still reaches the caller.
        try {
            checkFileContents();
        } catch (SalConnectionException e) {
            try {
                dataFile.close();
            } catch (Exception ignored) {
            }
            dataFile = null;
            throw e;
        }
    }

    private void checkFileContents() throws SalConnectionException {
        if (SalFileUtility.getSalVersion(salFile) == null ||
                !salFile.getName().endsWith(".sal")) {

            throw new SalConnectionException("Invalid sal file name " + salFile.getAbsolutePath());
        }

        // Every failure below, including the missing-entry and parse errors thrown inside, is
        // caught by the outer handler and rewrapped, so callers see the "is not valid Sal file"
        // message with the specific one as its cause.
        try {
            String entryName = "file_info.xml";
            InputStream inputStream;
            inputStream = getEntryAsStream(entryName, false);
            if (inputStream == null) {
                throw new SalConnectionException("Unable to validate contents in the sal file.  Missing file_info");
            }

            SAXReader xmlReader;
            try {
                xmlReader = new SAXReader();
                // Do not resolve external entities or DTDs from the library contents
                xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
                xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                xmlReader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                // The parsed document is discarded; reading it only proves the entry is
                // well-formed XML.
                xmlReader.read(inputStream);
                inputStream.close();
            } catch (Exception e) {
                try {
                    inputStream.close();
                } catch (Exception ignored) {
                }
                throw new SalConnectionException("Cannot load sal contents into DOM.  Not valid sal file", e);
            }

        } catch (Exception e) {
            throw new SalConnectionException(salFile.getName() + " is not valid Sal file", e);
        }
    }

    public boolean isFileAttached() {
        return dataFile != null;
    }

    public File getSalFile() {
        return salFile;
    }

    /**
     * Returns null for any failure, including a missing entry or no archive attached; the
     * engineering flag is not consulted.
     */
    public InputStream getEntryAsStream(String entryName, boolean isEngineeringFile) {

        InputStream inStream;
        try {
            inStream = dataFile.getInputStream(entryName).inputStream;
        } catch (Exception e) {
            // Not all required entries may exist...no need to log
            // the exception which arises as a "file does not exist" type of error.
            inStream = null;
        }

        return inStream;
    }

    /**
     * Does nothing until a file is attached; otherwise closes the archive and opens a new reader
     * on salFile.
     */
    public void openFile() throws SalConnectionException {
        try {
            if (dataFile != null) {
                dataFile.close();

                dataFile = new CompressedArchiveDataLazyInputter(salFile);
            }
        } catch (IOException e) {
            throw new SalConnectionException("Compressed Archive Data Format Exception - Cannot open file " + salFile.getAbsolutePath(), e);
        }
    }

    /**
     * Any failure while closing, including no archive being attached, is reported as
     * SalConnectionException.
     */
    public void closeFile() throws SalConnectionException {
        try {
            dataFile.close();
        } catch (Exception e) {
            throw new SalConnectionException("Cannot close sal file " + salFile.getAbsolutePath(), e);
        }
    }

    public String getXMLExtension() {
        return ".xml";
    }

}
