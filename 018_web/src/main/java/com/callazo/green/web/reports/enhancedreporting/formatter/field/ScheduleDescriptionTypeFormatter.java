/*
 * Renders a schedule cell in two stages: first text from the column's data-source fields, then
 * whatever the held EffectiveScheduleFormatter writes for the same item and column.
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

/**
 * Formatter that prints schedule descriptions, one paragraph per field,
 * followed by the output of the effective schedule formatter.
 */
public class ScheduleDescriptionTypeFormatter extends AbstractTypeFormatter {

    /**
     * Built once per instance with the same report context and reused for every item.
     */
    EffectiveScheduleFormatter transitionFormatter;

    public ScheduleDescriptionTypeFormatter(ReportContext rptContext) {
        super(rptContext);
        transitionFormatter = new EffectiveScheduleFormatter(rptContext);
    }

    public String format(Element listItemNode, Renderer renderer, ReportColumn currColumn) throws JDOMException, CJException {

        Iterator iterator = currColumn.getDsFields().iterator();

        while(iterator.hasNext()) {
            Field nextField = (Field)iterator.next();
            // A field whose XPath finds nothing under the item is skipped, so no empty paragraph
            // is written.
            Element textValElement = (Element)nextField.getFieldXpath().selectSingleNode(listItemNode);

            if(textValElement != null) {
                renderer.addParagraph(currColumn.getCellFontAttributes(),textValElement.getText());
            }
        }
        // Its return value is ignored and only what it writes to the renderer counts; this
        // formatter returns noValue because all output went to the renderer.
        transitionFormatter.format(listItemNode,renderer,currColumn);
        return TypeFormatterManager.noValue;
    }

}
