/*
 * Opens a compressed sal archive, checks that it looks like a sal file, and hands out its entries
 * as streams by name. attachFile stores the file, opens a lazy reader over it and then validates
 * it, and the other methods read through that reader. Validation requires a readable sal version,
 * a .sal file name and a file_info.xml entry that parses as XML.
 */
package com.callazo.salamander.foundation.connection;

import com.callazo.green.common.foundation.serialize.CompressedArchiveDataLazyInputter;
import com.callazo.salamander.common.SalFileUtility;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.dom4j.io.SAXReader;

/**
 * Reads sal entries from a compressed archive file.
 */
public class CompressedArchiveDataFormat implements SalFileDataFormat
{
    private File salFile;
    private CompressedArchiveDataLazyInputter dataInputter;

    @Override
    public void attachFile(File salFile) throws SalConnectionException
    {
        try
        {
            this.salFile = salFile;
            // The contents check below reads its entry through this reader, so the reader has to
            // exist first.
            dataInputter = new CompressedArchiveDataLazyInputter(salFile);
        } catch (IOException e)
        {
            throw new SalConnectionException("Can't read commpressed archive file " + salFile.getAbsolutePath(), e);
        }
        checkFileContents();
    }

    private void checkFileContents() throws SalConnectionException
    {
        java.util.Date salVersion = SalFileUtility.getSalVersion(salFile);
        // Both conditions must hold; a version that cannot be read or a name with another
        // extension goes straight to the else branch.
        if (salVersion != null && salFile.getName().endsWith(".sal"))
        {
            try
            {
                String entryName = "file_info.xml";
                java.io.InputStream inputStream = getEntryAsStream (entryName, false);
                if (inputStream == null)
                    throw new SalConnectionException("Unable to validate contents in the sal file.  Missing file_info");
                try
                {
                    SAXReader xmlReader = new SAXReader();
                    // The entry comes from an outside file, so external entities are not resolved
                    xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                    xmlReader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                    // The parsed document is not kept; reading it only proves that file_info.xml
                    // is well-formed XML.
                    xmlReader.read(inputStream);
                } catch (Exception e)
                {
                    throw new SalConnectionException("Cannot load sal contents into DOM.  Not valid sal file" , e);
                }
            } catch (Exception e)
            {
                throw new SalConnectionException("Not valid Sal file", e);
            }
        } else {
            throw new SalConnectionException("Invalid sal file name " + salFile.getAbsolutePath());
        }
    }

    @Override
    public boolean isFileAttached()
    {
        return dataInputter != null;
    }

    @Override
    public File getSalFile()
    {
        return salFile;
    }

    @Override
    public java.io.InputStream getEntryAsStream(String entryName, boolean isEngineeringFile)
    {
        InputStream inStream;
        try {
            inStream = dataInputter.getInputStream(entryName).inputStream;
        } catch (Exception e)
        {
            // Any failure yields null instead of an exception, including a call before attachFile,
            // when the reader is still null.
            inStream = null;
        }

        return inStream;
    }

    public void openFile() throws SalConnectionException
    {
        try {
            // Reopening happens only when a reader already exists; before attachFile this does
            // nothing.
            if (dataInputter != null)
            {
                dataInputter.close();
                dataInputter = new CompressedArchiveDataLazyInputter(salFile);
            }

        }
        catch (java.io.IOException e)
        {
            throw new SalConnectionException("Compressed Archive Data Format Exception - Cannot open file " + salFile.getAbsolutePath(), e);
        }
    }

    public void closeFile() throws SalConnectionException
    {
        // Requires an attached file, because the reader is null before attachFile.
        dataInputter.close();
    }

    @Override
    public String getXMLExtension()
    {
        return ".xml";
    }
}
