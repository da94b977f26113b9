/*
 * Fans one SAX stream out to several content handlers. A producer drives this handler, and each
 * document, element and character event is forwarded in turn to the handlers registered so far.
 * Only these five events are forwarded; the others fall to DefaultHandler's empty methods. An
 * exception from one handler stops that event from reaching the handlers after it.
 */
package com.callazo.green.web.reports.enhancedreporting.saxhandler;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Passes every SAX event to each of its handlers, in the order they were set.
 */
public class MultiplexSaxHandler extends DefaultHandler
{
    /**
     * The order of registration is the order of delivery, and a handler added twice gets each
     * event twice.
     */
    private final List<ContentHandler> handlers = new ArrayList<ContentHandler>();

    public MultiplexSaxHandler()
    {
    }

    /** Adds a handler that receives the events from now on. */
    public void setDocumentHandler(ContentHandler handler)
    {
        handlers.add(handler);
    }

    @Override
    public void startDocument() throws SAXException
    {
        // With no handlers, every event is simply dropped.
        for (ContentHandler handler : handlers)
            handler.startDocument();
    }

    @Override
    public void endDocument() throws SAXException
    {
        for (ContentHandler handler : handlers)
            handler.endDocument();
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException
    {
        for (ContentHandler handler : handlers)
            handler.startElement(uri, localName, qName, atts);
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException
    {
        for (ContentHandler handler : handlers)
            handler.endElement(uri, localName, qName);
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException
    {
        for (ContentHandler handler : handlers)
            handler.characters(ch, start, length);
    }
}
