package com.callazo.green.web.reports.enhancedreporting.renderer;

import com.callazo.green.report.layout.attributes.ReportAttributes;

/**
 * The attributes of a plain report table: no cell padding or spacing, no border.
 */
public class DefaultTableAttributes extends ReportAttributes
{
    public DefaultTableAttributes()
    {
        super();
        setTableCellPadding(0);
        setTableCellSpacing(0);
        setBorderWidth(0);
    }
}
