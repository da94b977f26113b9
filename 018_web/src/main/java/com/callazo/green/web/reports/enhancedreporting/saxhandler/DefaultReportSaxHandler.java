package com.callazo.green.web.reports.enhancedreporting.saxhandler;

import java.io.OutputStream;

import org.xml.sax.helpers.DefaultHandler;

/**
 * Base of the handlers that turn a rendered report (the XHTML-like SAX events of the Renderer)
 * into a document written to an output stream.
 */
public class DefaultReportSaxHandler extends DefaultHandler
{
    protected OutputStream outputStream;

    public DefaultReportSaxHandler(OutputStream outputStream)
    {
        this.outputStream = outputStream;
    }
}
