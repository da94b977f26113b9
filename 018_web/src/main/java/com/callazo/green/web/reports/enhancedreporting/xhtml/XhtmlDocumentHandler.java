package com.callazo.green.web.reports.enhancedreporting.xhtml;

import com.callazo.green.common.CJIO;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Writes a rendered report (the Renderer's SAX events) as XHTML. The Renderer hands text already
 * escaped, so text goes out as it comes; attribute values are escaped here. The Renderer names an
 * element of no prefix by its plain name and one of its page elements "cjv:name"; the root declares the cjv
 * prefix so that the written page can be read back (the cached report that PDF, Excel and CSV are
 * made from).
 */
public class XhtmlDocumentHandler extends DefaultHandler
{
    /** The namespace of the Renderer's page elements (reportPage, reportFont). */
    public static final String CJV_NAMESPACE = "urn:callazo:report-view";

    private final Writer writer;
    private boolean rootWritten = false;

    public XhtmlDocumentHandler(OutputStream outputStream)
    {
        this(new OutputStreamWriter(outputStream, StandardCharsets.UTF_8));
    }

    public XhtmlDocumentHandler(Writer writer)
    {
        this.writer = writer;
    }

    private void write(String text) throws SAXException
    {
        try
        {
            writer.write(text);
        }
        catch (IOException e)
        {
            throw new SAXException(e);
        }
    }

    private static String name(String localName, String qName)
    {
        if (qName == null || qName.isEmpty() || qName.startsWith(":"))
            return localName;
        return qName;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException
    {
        StringBuilder tag = new StringBuilder("<").append(name(localName, qName));
        if (!rootWritten)
        {
            tag.append(" xmlns:cjv=\"").append(CJV_NAMESPACE).append('"');
            rootWritten = true;
        }
        for (int i = 0; i < atts.getLength(); i++)
        {
            String attName = name(atts.getLocalName(i), atts.getQName(i));
            if (attName.startsWith("xmlns"))
                continue;
            tag.append(' ').append(attName).append("=\"").append(CJIO.xml(atts.getValue(i))).append('"');
        }
        write(tag.append('>').toString());
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException
    {
        write("</" + name(localName, qName) + ">");
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException
    {
        write(new String(ch, start, length));
    }

    @Override
    public void endDocument() throws SAXException
    {
        try
        {
            writer.flush();
        }
        catch (IOException e)
        {
            throw new SAXException(e);
        }
    }
}
