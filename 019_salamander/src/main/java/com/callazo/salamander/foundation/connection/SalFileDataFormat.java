package com.callazo.salamander.foundation.connection;

import java.io.File;
import java.io.InputStream;

/**
 * How the entries of a library file (.sal) are stored and read.
 */
public interface SalFileDataFormat {

    /** Opens the file and checks that it is a library. */
    public void attachFile(File salFile) throws SalConnectionException;

    public boolean isFileAttached();

    public File getSalFile();

    /** The entry's content, or null when it is missing or can't be read. */
    public InputStream getEntryAsStream(String entryName, boolean isEngineeringFile);

    public void openFile() throws SalConnectionException;

    public void closeFile() throws SalConnectionException;

    /** The file extension of the XML entries, with its dot. */
    public String getXMLExtension();
}
