/*
 * Renders a calibration table as a three-column table, with widths weighted 4:3:3, showing
 * condition, measured and raw values. format gets the calibration-table items from
 * TypeFormatterManager.getListItems and writes one row per item in list order. Each sub-field is
 * read with the column's XPaths relative to its item, and a missing sub-field gives an empty cell.
 * The last row gets a different border setting, found by checking hasNext after taking the item.
 * An empty item list gives a table with no rows.
 */
package com.callazo.green.web.reports.enhancedreporting.formatter.field;

import com.callazo.green.common.CJException;
import com.callazo.green.report.layout.ReportColumn;
import com.callazo.green.report.layout.attributes.DefaultCellAttributes;
import com.callazo.green.report.layout.attributes.ReportAttributes;
import com.callazo.green.web.reports.enhancedreporting.ReportContext;
import com.callazo.green.web.reports.enhancedreporting.renderer.Renderer;
import com.callazo.green.web.reports.enhancedreporting.util.ColumnWidthMetric;

import java.util.Iterator;
import java.util.List;

import org.jdom.Element;
import org.jdom.JDOMException;

public class CalibrationTableFormatter extends AbstractTypeFormatter {

    public CalibrationTableFormatter(ReportContext rptContext) {
        super(rptContext);
    }

    @Override
    public String format(Element listItemNode, Renderer renderer, ReportColumn currColumn) throws JDOMException, CJException {
        String retVal = "";
        List transitionItemList = TypeFormatterManager.getListItems("calibration-table", listItemNode);

        ReportAttributes tableAttrs = new ReportAttributes();
        tableAttrs.setTableCellSpacing(0);
        tableAttrs.setTableCellPadding(1);
        tableAttrs.setWidthStyle("100%");

        // The relative weights 4, 3 and 3 match the 40% and 30% cell widths set below.
        renderer.openTable(tableAttrs, new ColumnWidthMetric[]{new ColumnWidthMetric("4", "*"), new ColumnWidthMetric("3", "*"), new ColumnWidthMetric("3", "*")});

        Iterator iterator = transitionItemList.iterator();
        while (iterator.hasNext()) {
            renderer.openRow();
            Element listItem = (Element)iterator.next();
            ReportAttributes cellAttributes = new DefaultCellAttributes();
            cellAttributes.setWidthStyle("30%");
            // After next(), hasNext() is false only for the final item, so only the last row's
            // cells get setBorderWidth(2, 1).
            if (!iterator.hasNext()){
                cellAttributes.setBorderWidth(2, 1);
            }
            // Built from cellAttributes after the last-row check, so the left cell starts from the
            // same settings before its own border width and 40% width are applied.
            ReportAttributes leftCellAttributes = new ReportAttributes(cellAttributes);
            leftCellAttributes.setBorderWidth(3, 0);
            leftCellAttributes.setWidthStyle("40%");

            renderer.openCell(leftCellAttributes);
            Element conditionField = (Element) currColumn.getColumnFieldXpath("condition").selectSingleNode(listItem);
            retVal = (conditionField != null)?  conditionField.getText() : "";

            renderer.addParagraph(currColumn.getCellFontAttributes(), retVal);
            renderer.closeCell();
            renderer.openCell(cellAttributes);

            Element measuredField = (Element) currColumn.getColumnFieldXpath("measured").selectSingleNode(listItem);
            retVal = (measuredField != null)?  measuredField.getText() : "";

            renderer.addParagraph(currColumn.getCellFontAttributes(), retVal);
            renderer.closeCell();
            renderer.openCell(cellAttributes);
            Element rawField = (Element) currColumn.getColumnFieldXpath("raw").selectSingleNode(listItem);
            retVal = (rawField != null)?  rawField.getText() : "";
            // Only the raw value ends with a newline; the other two cells get their text
            // unchanged.
            retVal = retVal + "\n";
            renderer.addParagraph(currColumn.getCellFontAttributes(), retVal);
            renderer.closeCell();
            renderer.closeRow();

        }
        renderer.closeTable();

        return TypeFormatterManager.noValue;
    }
}
