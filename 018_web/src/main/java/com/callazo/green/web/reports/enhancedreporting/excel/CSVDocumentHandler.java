package com.callazo.green.web.reports.enhancedreporting.excel;

import com.callazo.green.core.data.Operator;

import java.io.OutputStream;
import java.text.DecimalFormatSymbols;
import java.util.List;
import java.util.Locale;

import org.xml.sax.SAXException;

/**
 * Writes a rendered report's data table (its header row and data rows) as comma-separated values,
 * a line per row, each value quoted when it holds the separator, a quote or a line break. In the
 * operator's language when it writes decimals with a comma, the separator is a semicolon, as
 * spreadsheets of that language read it.
 */
public class CSVDocumentHandler extends ExcelDocumentHandler
{
    private final char separator;

    public CSVDocumentHandler(OutputStream outputStream, Operator operator)
    {
        super(outputStream);
        Locale locale = operator != null ? operator.getUserLocale() : Locale.getDefault();
        separator = new DecimalFormatSymbols(locale).getDecimalSeparator() == ',' ? ';' : ',';
    }

    @Override
    public void startDocument()
    {
    }

    @Override
    public void endDocument() throws SAXException
    {
        try
        {
            writer.flush();
        }
        catch (java.io.IOException e)
        {
            throw new SAXException(e);
        }
    }

    @Override
    protected void writeRow(String tableId, List<String> cells) throws SAXException
    {
        if (!"dataTable".equals(tableId))
            return;
        StringBuilder line = new StringBuilder();
        for (int i = 0; i < cells.size(); i++)
        {
            if (i > 0)
                line.append(separator);
            String text = cells.get(i);
            if (text.indexOf(separator) >= 0 || text.indexOf('"') >= 0 || text.indexOf('\n') >= 0 || text.indexOf('\r') >= 0)
                text = '"' + text.replace("\"", "\"\"") + '"';
            line.append(text);
        }
        write(line.append("\r\n").toString());
    }
}
