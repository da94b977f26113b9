/*
 * Renders an audit record's description and detail as a single-column, fixed-layout table. format
 * walks the column's data-source fields in list order. A field named "description" gives one row
 * holding its whole text, and a field named "detail" gives one row per line. Fields with no XPath,
 * with no matching element, or with any other name write nothing. All output goes to the renderer,
 * and format returns noValue.
 */
package com.callazo.green.web.reports.enhancedreporting.formatter.field;

import com.callazo.green.common.CJException;
import com.callazo.green.report.layout.Field;
import com.callazo.green.report.layout.ReportColumn;
import com.callazo.green.report.layout.attributes.ReportAttributes;
import com.callazo.green.web.reports.enhancedreporting.ReportContext;
import com.callazo.green.web.reports.enhancedreporting.renderer.BorderlessCellAttributes;
import com.callazo.green.web.reports.enhancedreporting.renderer.Renderer;
import com.callazo.green.web.reports.enhancedreporting.util.ColumnWidthMetric;

import java.util.Iterator;

import org.jdom.Element;
import org.jdom.JDOMException;

public class AuditRecordDescriptionDetailFormatter extends AbstractTypeFormatter {

    public AuditRecordDescriptionDetailFormatter(ReportContext rptContext) {
        super(rptContext);
    }

    @Override
    public String format(final Element listItemNode, Renderer renderer, ReportColumn currColumn) throws JDOMException, CJException {
        String retVal = "";

        ReportAttributes tableAttrs = new ReportAttributes();
        tableAttrs.setTableCellSpacing(0);
        tableAttrs.setTableCellPadding(1);
        tableAttrs.setWidthStyle("100%");
        tableAttrs.setTableLayout("fixed");
        renderer.openTable(tableAttrs, new ColumnWidthMetric[]{new ColumnWidthMetric("1", "*")});
        Iterator iter = currColumn.getDsFields().iterator();
        while (iter.hasNext()) {
            Field nextField = (Field) iter.next();
            if (nextField.getFieldXpath() != null) {
                Element fieldValueElement = (Element) nextField.getFieldXpath().selectSingleNode(listItemNode);
                // New attributes are made for each field and aligned to the top, so multi-line
                // paragraphs start at the top of their cell.
                ReportAttributes cellAttributes = new BorderlessCellAttributes();
                cellAttributes.setVerticalAlignment("top");
                if (fieldValueElement != null) {
                    if (nextField.getName().equals("description")) {
                        renderer.openRow();
                        renderer.openCell(cellAttributes);
                        // getText is used untrimmed, so any surrounding whitespace reaches the
                        // paragraph.
                        renderer.addParagraph(currColumn.getCellFontAttributes(), fieldValueElement.getText());
                        renderer.closeCell();
                        renderer.closeRow();
                    } else if (nextField.getName().equals("detail")) {
                        String completeDetail = fieldValueElement.getText();
                        // Splits on the platform line separator, which is treated as a regular
                        // expression: "\n" on Unix-like systems and "\r\n" on Windows. Example on
                        // Unix: "a\nb\n" yields the rows "a" and "b", because String.split drops
                        // trailing empty strings. Text that uses a different line ending stays in
                        // one row.
                        String[] detailArray = completeDetail.split(System.getProperty("line.separator"));
                        for (int i = 0; i < detailArray.length; i++) {
                            renderer.openRow();
                            renderer.openCell(cellAttributes);
                            renderer.addParagraph(currColumn.getCellFontAttributes(), detailArray[i]);
                            renderer.closeCell();
                            renderer.closeRow();
                        }
                    }
                }
            }
        }
        renderer.closeTable();

        return TypeFormatterManager.noValue;
    }
}
