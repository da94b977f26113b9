/*
 * Runs XSLT stylesheets over XML through JAXP, with dom4j adapters for in-memory trees. Each
 * instance compiles one stylesheet in initialize and keeps it in a field that setParameter and
 * every start overload use, so initialize must be called first. The static transform helpers build
 * a fresh instance per call, so they offer no way to set parameters. The stream overload of start
 * closes the output stream, and the Element overload returns a new dom4j document. The overload
 * that takes only an input stream returns null on failure instead of throwing.
 */
package com.callazo.salamander.common.transformer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.DocumentResult;
import org.dom4j.io.DocumentSource;

public class BasicTransformer
{
    /**
     * Null until initialize succeeds, so calling setParameter or start before it throws
     * NullPointerException.
     */
    private Transformer transformer;

    /**
     * Transform XML from stream to an output stream
     * @param sourceStream InputStream
     * @param outputStream OutputStream
     * @param stylesheetPath String
     * @throws BasicTransformerException
     */
    public static void transform(InputStream sourceStream, OutputStream outputStream, String stylesheetPath)
            throws BasicTransformerException
    {
        // Every call compiles the stylesheet again; a caller running one stylesheet many times can
        // keep an instance and call start repeatedly instead.
        BasicTransformer transformer = new BasicTransformer();

        transformer.initialize(stylesheetPath);
        transformer.start(sourceStream, outputStream);
    }

    /**
     * Transform XML from an element to a new element
     * @param sourceElement Element
     * @param stylesheetPath String
     * @return Element
     * @throws BasicTransformerException
     */
    public static Element transform(Element sourceElement, String stylesheetPath)
            throws BasicTransformerException
    {
        BasicTransformer transformer = new BasicTransformer();


        transformer.initialize(stylesheetPath);
        Document doc = transformer.start(sourceElement);

        return doc.getRootElement();
    }

    /**
     * Initialize the transformation with an XSL stylesheet file.
     * @param stylesheetPath
     * @throws BasicTransformerException
     */
    public void initialize(String stylesheetPath) throws BasicTransformerException
    {
        try
        {
            // The path is passed as a system ID, which is also the base for resolving relative
            // xsl:include and xsl:import references inside the stylesheet.
            transformer = TransformerFactory.newInstance()
                    .newTransformer(new StreamSource(stylesheetPath));
        }
        catch (TransformerException e)
        {
            throw new BasicTransformerException(e.getMessage());
        }
    }

    public void setParameter(String name, String value)
    {
        // A parameter stays set on this Transformer and applies to every later start call until it
        // is replaced.
        transformer.setParameter(name, value);
    }

    /**
     * Start the transformation using the stylesheet loaded in the initialize step.
     * The output stream is closed afterwards.
     * @param in
     * @param out
     * @throws BasicTransformerException
     */
    public void start(InputStream in, OutputStream out)
            throws BasicTransformerException
    {
        try
        {
            transformer.transform(new StreamSource(in), new StreamResult(out));
        }
        catch (TransformerException e)
        {
        	System.out.println(e.getMessage());
        	throw new BasicTransformerException("XSLT Transformation failed: " + e.getMessage());
        }
        finally
        {
            // Runs after success and failure alike; an IOException from close here is thrown in
            // place of any exception from the transform above.
            try
            {
                if (out != null)
                {
                    out.close();
                }
            }
            catch (IOException e)
            {
            	System.out.println(e.getMessage());
            	throw new BasicTransformerException("XSLT Transformation failed: Stream failed to close " + e.getMessage());
            }
        }
    }

    public Document start(InputStream in)
    {
        try
        {
            StreamSource source = new StreamSource( in );
            DocumentResult resultTree = new DocumentResult();

            // The result is built as a dom4j tree in memory rather than serialized to a stream.
            transformer.transform( source, resultTree );
            return resultTree.getDocument();
        }
        catch (TransformerException e)
        {
            e.printStackTrace();
            // The failure is only printed, so callers must check for a null document.
            return null;
        }
    }

    /**
     * Start the transformation using the stylesheet loaded in the initialize step.
     * @param root Element
     * @return Document
     * @throws BasicTransformerException
     */
    public Document start(Element root)
            throws BasicTransformerException
    {
        try
        {
            // The element tree goes to the transformer directly, without being written out as text
            // and parsed again.
            DocumentSource sourceTree = new DocumentSource( root );
            DocumentResult resultTree = new DocumentResult();

            transformer.transform( sourceTree, resultTree );
            return resultTree.getDocument();
        }
        catch (TransformerException e)
        {
        	System.out.println(e.getMessage());
        	throw new BasicTransformerException("XSLT Transformation failed: " + e.getMessage());
        }
    }

    
    /**
     * Runs the stream path once over fixed local files. start closes the output stream and
     * try-with-resources closes it again; a second close of a FileOutputStream does nothing.
     */
    public static void main(String[] args)
    {
        try
        {
            File inFile = new File("C:\\SpecDataPDD\\sample-12345.xml");
            File outFile = new File("C:\\CtrlSpecBuilderDB\\spec.htm");
            try (InputStream inStream = new FileInputStream(inFile);
                 OutputStream outStream = new FileOutputStream(outFile))
            {
                BasicTransformer transformer = new BasicTransformer();
                transformer.initialize("C:\\CtrlSpecBuilderDB\\java\\webroot\\resource\\xslt\\equipmenttotoc.xsl");
                transformer.start(inStream, outStream);
            }
        }
        catch (FileNotFoundException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        catch (BasicTransformerException e)
        {
            e.printStackTrace();
        }
    }
}
