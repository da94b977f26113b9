package com.callazo.green.web.reports.enhancedreporting.util;

/**
 * The width of a report column: a number and its units ("*" proportional, "px", "%", "in", "cm";
 * "" when the number carries its units itself), and the least width in inches its title needs (0
 * when not known).
 */
public class ColumnWidthMetric
{
    private final String width;
    private final String units;
    private final float neededWidth;

    public ColumnWidthMetric(String width, String units)
    {
        this(width, units, 0f);
    }

    public ColumnWidthMetric(String width, String units, float neededWidth)
    {
        this.width = width;
        this.units = units;
        this.neededWidth = neededWidth;
    }

    /** The width as one specifier, such as "3*" or "1.5in". */
    public String getSimpleWidthSpecifier()
    {
        return width + units;
    }

    /** The least width in inches the column's title needs; 0 when not known. */
    public float getNeededWidth()
    {
        return neededWidth;
    }
}
