package com.callazo.green.web.reports.enhancedreporting.formatter;

import com.callazo.green.common.CJException;
import com.callazo.green.report.layout.DatasourceLayout;
import com.callazo.green.report.layout.FormatType;
import com.callazo.green.report.layout.ReportColumn;
import com.callazo.green.report.layout.attributes.ReportAttributes;
import com.callazo.green.web.reports.enhancedreporting.ReportContext;
import com.callazo.green.web.reports.enhancedreporting.formatter.field.TypeFormatterManager;
import com.callazo.green.web.reports.enhancedreporting.renderer.Renderer;

import org.jdom.Element;
import org.jdom.JDOMException;

/**
 * The report formatter a layout names for its rows: a table row per result row, a cell per column
 * of the data source, each cell's value from the column's value formatter. In a nested tree (not
 * flattened), the first column spans the tree's levels.
 */
public class GroupedTreeFormatter extends Formatter
{
    public GroupedTreeFormatter(ReportContext reportContext)
    {
        super(reportContext);
    }

    @Override
    protected boolean formatLineItem(Element listItemNode, DatasourceLayout datasourceLayout, int cachePosition)
            throws CJException
    {
        try
        {
            renderer.openRow();
            for (int colNum = 0; colNum < datasourceLayout.getColumnCount(); colNum++)
            {
                ReportColumn column = datasourceLayout.getReportColumn(colNum);
                RegisterColumnFormatter(column);
                ReportAttributes cellAttributes = new ReportAttributes(column.getCellLevelAttributes());
                if (colNum == 0 && !flatten && reportLayout.getFormatType() == FormatType.NESTED_TREE)
                    cellAttributes.setColspan(getMaxDepth());
                renderer.openCell(cellAttributes);
                String value = getValue(column, listItemNode, datasourceLayout, 0);
                if (!TypeFormatterManager.noValue.equals(value))
                    renderer.addParagraph(column.getCellFontAttributes(), value);
                renderer.closeCell();
            }
            renderer.closeRow();
            return true;
        }
        catch (JDOMException e)
        {
            throw new CJException("Bad field path in the report's layout: " + e.getMessage(), e);
        }
    }

    /** Writes one empty cell spanning the given number of columns; nothing for none. */
    public static void colspanEmptyCells(int columns, ReportAttributes cellAttributes, Renderer renderer) throws CJException
    {
        if (columns <= 0)
            return;
        ReportAttributes attributes = new ReportAttributes(cellAttributes);
        attributes.setColspan(columns);
        renderer.openCell(attributes);
        renderer.addParagraph(NBSP);
        renderer.closeCell();
    }
}
