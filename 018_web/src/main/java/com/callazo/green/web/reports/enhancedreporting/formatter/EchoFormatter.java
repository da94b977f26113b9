package com.callazo.green.web.reports.enhancedreporting.formatter;

import com.callazo.green.common.CJException;
import com.callazo.green.report.layout.DatasourceLayout;
import com.callazo.green.web.reports.enhancedreporting.ReportContext;

import java.util.List;

import org.jdom.Element;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

/**
 * The formatter of a report without layout: a report already rendered (the cached XHTML of an
 * earlier run) read back. It passes every event as it comes to the document handlers (PDF, Excel,
 * CSV), which make their document of it.
 */
public class EchoFormatter extends Formatter
{
    public EchoFormatter(ReportContext reportContext)
    {
        super(reportContext);
    }

    private List<ContentHandler> handlers()
    {
        return renderer.getHandlerList();
    }

    @Override
    protected boolean formatLineItem(Element listItemNode, DatasourceLayout datasourceLayout, int cachePosition)
            throws CJException
    {
        return false;
    }

    @Override
    public void startDocument() throws SAXException
    {
        for (ContentHandler handler : handlers())
            handler.startDocument();
    }

    @Override
    public void endDocument() throws SAXException
    {
        for (ContentHandler handler : handlers())
            handler.endDocument();
    }

    @Override
    public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException
    {
        for (ContentHandler handler : handlers())
            handler.startElement(namespaceURI, localName, qName, atts);
    }

    @Override
    public void endElement(String namespaceURI, String localName, String qName) throws SAXException
    {
        for (ContentHandler handler : handlers())
            handler.endElement(namespaceURI, localName, qName);
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException
    {
        for (ContentHandler handler : handlers())
            handler.characters(ch, start, length);
    }
}
