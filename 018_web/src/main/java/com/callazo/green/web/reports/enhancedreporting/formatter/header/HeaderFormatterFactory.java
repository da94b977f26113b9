package com.callazo.green.web.reports.enhancedreporting.formatter.header;

import com.callazo.green.common.CJException;
import com.callazo.green.report.layout.DatasourceLayout;
import com.callazo.green.report.layout.ReportColumn;
import com.callazo.green.report.layout.attributes.ReportAttributes;
import com.callazo.green.web.reports.enhancedreporting.renderer.Renderer;
import com.callazo.green.web.reports.enhancedreporting.util.ColumnWidthMetric;

/**
 * Gives the formatter of a column's header cell by the name the column's layout gives it. There is
 * one, the standard header: the column's title and, below it, its subtitle, in the column's header
 * font; every name (and "") gives it.
 */
public class HeaderFormatterFactory
{
    private final HeaderFormatter standard;

    public HeaderFormatterFactory(Renderer renderer, DatasourceLayout datasourceLayout)
    {
        standard = new HeaderFormatter(renderer);
    }

    public HeaderFormatter getHeaderFormatter(String name)
    {
        return standard;
    }

    /** Writes a column's header cell. */
    public static class HeaderFormatter
    {
        private final Renderer renderer;

        HeaderFormatter(Renderer renderer)
        {
            this.renderer = renderer;
        }

        /**
         * @param colNum the column's place in the layout
         * @param widths the widths of the table's columns
         */
        public void formatHeader(ReportColumn column, int colNum, ReportAttributes cellAttributes, ColumnWidthMetric[] widths)
                throws CJException
        {
            renderer.openHeaderCell(cellAttributes);
            renderer.addParagraph(column.getHeaderFontAttributes(), column.getHeader());
            if (column.hasAlternateHeader())
                renderer.addParagraph(column.getHeaderFontAttributes(), column.getAlternateHeader());
            renderer.closeHeaderCell();
        }
    }
}
