package com.callazo.green.web.reports.enhancedreporting.xhtml;

import com.callazo.green.web.reports.enhancedreporting.util.AbstractColumnCalculator;
import com.callazo.green.web.reports.enhancedreporting.util.ColumnWidthMetric;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Turns the column widths of a report table into widths in inches over the page width: absolute
 * (px, 96 to the inch), fixed (in, cm) and percent widths first, the rest shared among the
 * proportional ones, but never less than the width a column's title needs.
 */
public class XhtmlColumnCalculator extends AbstractColumnCalculator
{
    private static final float PIXELS_PER_INCH = 96.0f;

    private final float pageWidth;

    private XhtmlColumnCalculator(float pageWidth, ColumnWidthMetric[] widths)
    {
        this.pageWidth = pageWidth;
        columnWidths = new ArrayList<ColumnWidthMetric>(Arrays.asList(widths));
    }

    /** @param pageWidth the width (inches) the table may take */
    public static XhtmlColumnCalculator getColumnCalculator(String pageWidth, ColumnWidthMetric[] widths)
    {
        return new XhtmlColumnCalculator(Float.parseFloat(pageWidth), widths);
    }

    @Override
    public float[] getHeaderWidths()
    {
        ArrayList values = new ArrayList();
        ArrayList<String> types = new ArrayList<String>();
        parseColumnWidths(columnWidths, values, types);

        int proportions = getProportionSum(values, types);
        float taken = getAbsoulteSum(values, types) / PIXELS_PER_INCH + getFixedSum(values, types)
                + getPercentSum(values, types) / 100.0f * pageWidth;
        float unit = proportions == 0 ? 0 : Math.max(0, pageWidth - taken) / proportions;

        float[] widths = new float[columnWidths.size()];
        for (int i = 0; i < widths.length; i++)
        {
            String type = types.get(i);
            Number value = (Number) values.get(i);
            float width = 0;
            if (PROPORTIONAL.equals(type))
                width = value.intValue() * unit;
            else if (ABSOLUTE.equals(type))
                width = value.intValue() / PIXELS_PER_INCH;
            else if (PERCENT.equals(type))
                width = value.intValue() / 100.0f * pageWidth;
            else if (FIXED_IN.equals(type))
                width = value.floatValue();
            else if (FIXED_CM.equals(type))
                width = value.floatValue() / 2.54f;
            widths[i] = Math.max(width, columnWidths.get(i).getNeededWidth());
        }
        return widths;
    }

    /** The widths, in inches. */
    public ColumnWidthMetric[] getAbsoluteHeaderWidths()
    {
        float[] widths = getHeaderWidths();
        ColumnWidthMetric[] result = new ColumnWidthMetric[widths.length];
        for (int i = 0; i < widths.length; i++)
            result[i] = new ColumnWidthMetric(String.valueOf(round(widths[i])), "in");
        return result;
    }

    /** The sum of the widths, in inches. */
    public float getHeaderWidthSum()
    {
        float sum = 0;
        for (float width : getHeaderWidths())
            sum += round(width);
        return round(sum);
    }

    /** How much (inches) the columns are wider than the page; 0 when they fit. */
    public float getHorizontalShortage()
    {
        return Math.max(0, getHeaderWidthSum() - pageWidth);
    }

    private static float round(float inches)
    {
        return Math.round(inches * 100) / 100.0f;
    }
}
