/*
 * Reads the sample-interval field of a list item, converts it from hundredths of a second to whole
 * seconds and returns it as an hh:mm:ss string for the caller to write.
 */
package com.callazo.green.web.reports.enhancedreporting.formatter.field;

import com.callazo.green.common.CJException;
import com.callazo.green.report.layout.ReportColumn;
import com.callazo.green.web.reports.enhancedreporting.ReportContext;
import com.callazo.green.web.reports.enhancedreporting.renderer.Renderer;

import org.jdom.Element;
import org.jdom.JDOMException;

/**
 * Formats the sample interval, given in hundredths of a second, as hh:mm:ss.
 * For example, an input of 1200000 is printed as 03:20:00.
**/
public class TrendSampleIntervalFormatter extends AbstractTypeFormatter {
    public TrendSampleIntervalFormatter(ReportContext rptContext) {
        super(rptContext);
    }

    public String format(Element listItemNode, Renderer renderer, ReportColumn currColumn) throws JDOMException, CJException {

        Element sampleIntervalField = (Element) currColumn.getColumnFieldXpath("sample-interval").selectSingleNode(listItemNode);
        StringBuffer sampleIntervalValue = new StringBuffer();

        // A missing or blank field gives an empty string; non-numeric text makes Long.parseLong
        // throw NumberFormatException.
        if(sampleIntervalField != null && sampleIntervalField.getText().trim().length()>0 ) {
            // Integer division drops the fraction, so 150 hundredths becomes 1 second.
            sampleIntervalValue.append(secondsToString(Long.parseLong(sampleIntervalField.getText().trim())/100));
        }
        return sampleIntervalValue.toString();
    }

    public static String secondsToString(long time) {

        int seconds = (int)(time%60);
        int minutes = (int)(time/60 % 60);
        // Hours wrap at 24, so 90000 seconds (25 hours) prints as 01:00:00.
        int hours = (int)(time / (60 * 60) % 24);

        // Each part is padded to two digits by prefixing a 0 when it is below 10.
        String secondsStr = (seconds<10?"0":"")+seconds;
        String minutesStr = (minutes<10?"0":"")+minutes;
        String hoursStr   = (hours<10?"0":"")+hours;
        return new String(hoursStr+":"+minutesStr+":"+secondsStr);

    }
}
