/*
 * Report attributes preset for a table cell: zero border width, text aligned left and to the
 * bottom.
 */
package com.callazo.green.web.reports.enhancedreporting.renderer;

import com.callazo.green.report.layout.attributes.ReportAttributes;

public class BorderlessCellAttributes extends ReportAttributes {
    public static BorderlessCellAttributes readOnly = new BorderlessCellAttributes();

    public BorderlessCellAttributes() {
        super();
        setBorderWidth(0);
        setHorizontalAlignment("left");
        setVerticalAlignment("bottom");
    }

}
