package com.callazo.green.report.layout.attributes;

/**
 * The attributes a report's data cell starts with: its content at the top left.
 */
public class DefaultCellAttributes extends ReportAttributes {
    public DefaultCellAttributes() {
        setHorizontalAlignment("left");
        setVerticalAlignment("top");
    }
}
