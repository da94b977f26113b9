/*
 * Reads only the first data field of the column. When that element's text is exactly "true",
 * untrimmed and case-sensitive, it writes a centered 10-point check mark paragraph tagged ischeck
 * and returns noValue. Any other text, or a missing element, writes nothing and returns a
 * non-breaking space as the cell value.
 */
package com.callazo.green.web.reports.enhancedreporting.formatter.field;

import com.callazo.green.common.CJException;
import com.callazo.green.report.layout.Field;
import com.callazo.green.report.layout.ReportColumn;
import com.callazo.green.report.layout.attributes.ReportAttributes;
import com.callazo.green.web.reports.enhancedreporting.ReportContext;
import com.callazo.green.web.reports.enhancedreporting.renderer.Renderer;

import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.xpath.XPath;

/**
 * Places a checkmark in the cell of the report when the first field's value is "true".
 */
public class CheckFormatter extends AbstractTypeFormatter {

    public CheckFormatter(ReportContext rptContext) {
        super(rptContext);
    }

    @Override
    public String format(final Element listItemNode, Renderer renderer, ReportColumn currColumn) throws JDOMException, CJException {
        // The column must have at least one data field, or get(0) throws.
        Field field = currColumn.getDsFields().get(0);
        XPath fieldDataXpath = field.getFieldXpath();
        Element node = (Element)fieldDataXpath.selectSingleNode(listItemNode);
        if (node != null && node.getText().equals("true")) {
            ReportAttributes ra = new ReportAttributes();
            ra.setFontSize(10);
            ra.stuffAttribute("ischeck", "true");
            ra.setHorizontalAlignment("center");
            // Only the check mark is written, and its font comes from these attributes rather than
            // the column's cell font.
            renderer.addParagraph(ra, "\u2713");
            return TypeFormatterManager.noValue;
        }
        return "\u00a0";
    }
}
