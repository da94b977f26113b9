/*
 * Serialises SAX events as markup text on a writer the caller supplies. Start and end tags use the
 * qualified name, and both attribute values and character data pass through CJIO.xml before the
 * private write helper sends them out. Write failures surface as SAXException, and endDocument
 * flushes without closing the writer.
 */
package com.callazo.green.web.reports.enhancedreporting.saxhandler;

import com.callazo.green.common.CJIO;

import java.io.IOException;
import java.io.Writer;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Writes the SAX events it receives as XML text (escaped) to a writer, e.g. to show a query's
 * results while debugging.
 */
public class WriterSaxHandler extends DefaultHandler
{
    private final Writer writer;

    public WriterSaxHandler(Writer writer)
    {
        this.writer = writer;
    }

    /**
     * Wraps an IOException in a SAXException, keeping the cause, so that failures can leave
     * through the SAX method signatures.
     */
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

    @Override
    public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException
    {
        StringBuilder tag = new StringBuilder("<").append(qName);
        // Attributes keep their given order, so qName row with id=3 gives <row id="3">.
        for (int i = 0; i < atts.getLength(); i++)
            tag.append(' ').append(atts.getQName(i)).append("=\"").append(CJIO.xml(atts.getValue(i))).append('"');
        write(tag.append('>').toString());
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException
    {
        // An empty element comes out as a start and end pair and is never self-closed.
        write("</" + qName + ">");
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException
    {
        write(CJIO.xml(new String(ch, start, length)));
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
