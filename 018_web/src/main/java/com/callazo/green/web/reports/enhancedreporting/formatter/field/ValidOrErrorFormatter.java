/*
 * Turns a true or false flag, found by the column's first data-source field, into a localized
 * No_Error or Error label and returns it as the cell text.
 */
package com.callazo.green.web.reports.enhancedreporting.formatter.field;

import com.callazo.green.common.CJException;
import com.callazo.green.report.layout.Field;
import com.callazo.green.report.layout.ReportColumn;
import com.callazo.green.web.reports.enhancedreporting.ReportContext;
import com.callazo.green.web.reports.enhancedreporting.renderer.Renderer;

import org.jdom.Element;
import org.jdom.JDOMException;

public class ValidOrErrorFormatter extends AbstractTypeFormatter {
    public ValidOrErrorFormatter(ReportContext rptContext) {
        super(rptContext);
    }

    public String format(Element listItemNode, Renderer renderer, ReportColumn currColumn) throws JDOMException, CJException {
        String retVal = "";

		Field field = currColumn.getDsFields().get(0);
        if(field != null) {
            Element validElement  = (Element)field.getFieldXpath().selectSingleNode(listItemNode);
            if(validElement !=null) {
                // The comparison is exact after trimming, so " true " matches but "TRUE" gives
                // "?".
                String validString = validElement.getTextTrim();
                if (validString.equals("true")){
                    // Labels come from the inherited langResource, looked up by key.
                    retVal = langResource.lookup("No_Error");
                }
                else if (validString.equals("false")){
                    retVal = langResource.lookup("Error");
                }
                else{
                    retVal = "?";
                }
            }
        }
        // An empty string is returned when the field or its element is missing.
        return retVal;
    }
}
