package com.callazo.green.web.reports.enhancedreporting.excel;

import com.callazo.green.common.CJIO;
import com.callazo.green.web.reports.enhancedreporting.saxhandler.DefaultReportSaxHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Writes a rendered report as an Excel workbook (XML Spreadsheet 2003): one worksheet, one row per
 * row of the report's outer tables (the title and location lines, then the data table with its
 * header), one cell per cell. A table inside a cell (the filters) gives its text to that cell.
 */
public class ExcelDocumentHandler extends DefaultReportSaxHandler
{
    private int tableDepth = 0;
    private boolean inRow = false;
    private StringBuilder cell = null;
    private List<String> row = null;
    private String tableId = null;
    protected final Writer writer;

    public ExcelDocumentHandler(OutputStream outputStream)
    {
        super(outputStream);
        writer = new OutputStreamWriter(outputStream, StandardCharsets.UTF_8);
    }

    protected void write(String text) throws SAXException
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
    public void startDocument() throws SAXException
    {
        write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n<?mso-application progid=\"Excel.Sheet\"?>\r\n"
                + "<Workbook xmlns=\"urn:schemas-microsoft-com:office:spreadsheet\""
                + " xmlns:ss=\"urn:schemas-microsoft-com:office:spreadsheet\">\r\n"
                + "<Worksheet ss:Name=\"Report\">\r\n<Table>\r\n");
    }

    @Override
    public void endDocument() throws SAXException
    {
        write("</Table>\r\n</Worksheet>\r\n</Workbook>\r\n");
        try
        {
            writer.flush();
        }
        catch (IOException e)
        {
            throw new SAXException(e);
        }
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes atts)
    {
        String tag = localName.toLowerCase();
        if (tag.equals("table"))
        {
            tableDepth++;
            if (tableDepth == 1)
                tableId = atts.getValue("id");
        }
        else if (tableDepth == 1 && tag.equals("tr"))
        {
            inRow = true;
            row = new ArrayList<String>();
        }
        else if (tableDepth == 1 && inRow && (tag.equals("td") || tag.equals("th")))
        {
            cell = new StringBuilder();
        }
        else if (cell != null && (tag.equals("div") || tag.equals("br")) && cell.length() > 0)
        {
            cell.append(' ');
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException
    {
        String tag = localName.toLowerCase();
        if (tag.equals("table"))
        {
            tableDepth--;
        }
        else if (tableDepth == 1 && (tag.equals("td") || tag.equals("th")) && cell != null)
        {
            row.add(cell.toString().replace('\u00A0', ' ').trim());
            cell = null;
        }
        else if (tableDepth == 1 && tag.equals("tr") && inRow)
        {
            inRow = false;
            writeRow(tableId, row);
        }
    }

    @Override
    public void characters(char[] ch, int start, int length)
    {
        if (cell != null)
            cell.append(ch, start, length);
    }

    /**
     * Writes one row of the report.
     * @param tableId the id of the outer table the row is in (rootTable, dataTable...)
     */
    protected void writeRow(String tableId, List<String> cells) throws SAXException
    {
        StringBuilder out = new StringBuilder("<Row>");
        for (String text : cells)
            out.append("<Cell><Data ss:Type=\"String\">").append(CJIO.xml(text)).append("</Data></Cell>");
        write(out.append("</Row>\r\n").toString());
    }
}
