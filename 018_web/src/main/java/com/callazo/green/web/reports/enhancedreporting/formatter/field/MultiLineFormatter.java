/*
 * Writes a column's text to the renderer itself, one paragraph per line in the column's cell font,
 * and returns TypeFormatterManager.noValue instead of the text.
 */
package com.callazo.green.web.reports.enhancedreporting.formatter.field;

import com.callazo.green.common.CJException;
import com.callazo.green.report.layout.ReportColumn;
import com.callazo.green.report.layout.attributes.ReportAttributes;
import com.callazo.green.web.reports.enhancedreporting.ReportContext;
import com.callazo.green.web.reports.enhancedreporting.renderer.Renderer;

import org.jdom.Element;
import org.jdom.JDOMException;

/**
 * Shows a column's text a paragraph per line (the text's line breaks).
 */
public class MultiLineFormatter extends CharacterTypeFormatter
{
    public MultiLineFormatter(ReportContext rptContext)
    {
        super(rptContext);
    }

    @Override
    public String format(Element listItemNode, Renderer renderer, ReportColumn currColumn) throws JDOMException, CJException
    {
        formatString(renderer, currColumn.getCellFontAttributes(), super.format(listItemNode, renderer, currColumn));
        return TypeFormatterManager.noValue;
    }

    /** Writes the text, a paragraph per line, in the font given. */
    public void formatString(Renderer renderer, ReportAttributes font, String text) throws CJException
    {
        // "\r\n" is tried before "\r" and "\n", so a Windows line end gives one break: "a\r\nb"
        // gives "a" and "b". String.split drops trailing empty pieces, so "a\n\n" gives only "a",
        // while "" gives one empty line.
        for (String line : text.split("\r\n|\r|\n"))
            renderer.addParagraph(font, ensureContent(line));
    }
}
