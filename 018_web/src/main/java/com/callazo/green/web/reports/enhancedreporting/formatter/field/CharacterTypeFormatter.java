/*
 * Produces a column's text by joining its fields in order, and returns it as a plain string
 * instead of writing to the renderer. Constant fields add their value, span-list fields are
 * skipped, and other fields add the text of the element their XPath selects, if there is one.
 */
package com.callazo.green.web.reports.enhancedreporting.formatter.field;

import com.callazo.green.common.CJException;
import com.callazo.green.report.layout.Field;
import com.callazo.green.report.layout.ReportColumn;
import com.callazo.green.web.reports.enhancedreporting.ReportContext;
import com.callazo.green.web.reports.enhancedreporting.renderer.Renderer;

import java.util.Iterator;

import org.jdom.Element;
import org.jdom.JDOMException;

/*
    Character field type formatter.  Concatenates the text of the column's fields.

    Field constants are just written out directly.

 */
public class CharacterTypeFormatter extends AbstractTypeFormatter {

    public CharacterTypeFormatter(ReportContext rptContext) {
        super(rptContext);
    }

    @Override
    public String format(Element listItemNode, Renderer renderer, ReportColumn currColumn) throws JDOMException, CJException {

        String retVal = "";
        boolean hasContent = false;
        Iterator iter = currColumn.getDsFields().iterator();
        while (iter.hasNext()){
            Field nextField = (Field)iter.next();
            if (nextField.isConstant()){
                retVal += nextField.getValue();
            }
            else if (!nextField.isASpanList()){
                // Fields that are neither constant nor span lists must have an XPath, because it
                // is used here without a check.
                Element fieldValueElement = (Element) nextField.getFieldXpath().selectSingleNode(listItemNode);
                if (fieldValueElement != null){
                    String fieldString = fieldValueElement.getText();
                    if (fieldString.trim().length() > 0){
                        hasContent = true;
                    }
                    else if (fieldValueElement.getAttributeValue("error-id") != null){
                        hasContent = true;
                        fieldString = "?";
                    }
                    // Whitespace-only text without an error-id is still appended as it is, but it
                    // does not set hasContent.
                    retVal += fieldString;
                }
            }
        }
        // Example: a constant "Temp: " with a blank data field gives ""; with "72" it gives "Temp:
        // 72".
        if (!hasContent) retVal = "";// only constant text and no data, so drop it
        return retVal;
    }

}
