/*
 * Builds the short alarm cell as a nested one-row table. The text of every data-source field found
 * under the item is joined and written beside a fixed alarm icon. All output goes through the
 * renderer, so the method returns noValue.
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

/**
 * Formatter specifically designed to print an alarm in the short alarm format which begins with a graphic
 * alarm icon, and is followed by the alarm text.
 *
 */
public class ShortAlarmTypeFormatter extends AbstractTypeFormatter {
    public ShortAlarmTypeFormatter(ReportContext rptContext) {
        super(rptContext);
    }

    public String format(Element listItemNode, Renderer renderer, ReportColumn currColumn) throws JDOMException, CJException {
        String textVal = "";

        Iterator iterator = currColumn.getDsFields().iterator();

        while(iterator.hasNext()) {
            Field nextField = (Field)iterator.next();
            Element fieldDataElement = (Element)nextField.getFieldXpath().selectSingleNode(listItemNode);

            if(fieldDataElement != null) {
                // Texts are joined with no separator, so fields "High" and "Temp" give "HighTemp";
                // fields that match nothing add nothing.
                textVal += fieldDataElement.getText();
            }
        }

        // Create the cell with an alarm image + text.
        ReportAttributes imageCellAttributes = new BorderlessCellAttributes();
        imageCellAttributes.setHorizontalAlignment("center");
        imageCellAttributes.setVerticalAlignment("middle");
        // The first column is a fixed 16 px wide for the icon, and the second, given as 1 *, takes
        // the rest of the width.
        renderer
            .openTable(new ReportAttributes("shortAlarmFormatter"),
                       new ColumnWidthMetric[] { new ColumnWidthMetric("16","px"), new ColumnWidthMetric("1","*") } )
            .openRow();

        renderer.openCell(imageCellAttributes);
        ReportAttributes imageAttributes = new ReportAttributes();
        // The image is sized 16 by 16 px to match the width of the first column.
        imageAttributes.setWidthStyle("16px");
        imageAttributes.setHeightStyle("16px");

        renderer.addImage("/_common/lvl5/graphics/event_categories/general_alarm_report.gif",imageAttributes);

        renderer.closeCell();

        renderer.openCell();
        renderer.openParagraph(currColumn.getCellFontAttributes());
        renderer.addText(textVal);
        renderer.closeParagraph();
        // Cell, row and table are closed in the reverse of the order they were opened, which keeps
        // the nested table well formed.
        renderer
            .closeCell()
            .closeRow()
            .closeTable();
        return TypeFormatterManager.noValue;
    }

}
