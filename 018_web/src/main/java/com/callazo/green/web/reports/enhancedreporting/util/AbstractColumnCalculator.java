package com.callazo.green.web.reports.enhancedreporting.util;

import java.util.ArrayList;

/**
 * Abstract methods for calculating column widths from static metrics (esp column widths from multiple common formats)
 *
 * All column widths are added using the {@link: add} method, and can
 * be retrieved using {@link: getHeaderWidths}
 */

public abstract class AbstractColumnCalculator {
    /* These are the types of widths that are understood: proportional, absolute, percent,
     fixed inches and fixed centimeters. */

    protected static final String PROPORTIONAL = "P";
    /**
     * Internal type codes. The sum methods compare them case-insensitively.
     */
    protected static final String ABSOLUTE = "A";
    protected static final String PERCENT = "C";
    protected static final String FIXED_IN = "FI";
    protected static final String FIXED_CM = "FC";

    /**
     * Suffixes recognised at the end of a width specifier, for example "3*", "120px", "25%",
     * "1.5in" and "2cm".
     */
    protected static final String PROPORTIONAL_ID = "*";
    protected static final String ABSOLUTE_ID = "px";
    protected static final String PERCENT_ID = "%";
    protected static final String FIXED_IN_ID = "in";
    protected static final String FIXED_CM_ID = "cm";

    // a collection of column widths
    protected ArrayList<ColumnWidthMetric> columnWidths = null;

    /**
     * columnWidths starts null, so a subclass must assign a list before add, clear or this method
     * is called; otherwise they throw NullPointerException.
     */
    public final int getNumberOfColumns() {
        return columnWidths.size();
    }

    /*
    Add the passed width to the internal collection of column widths (expected to be called one time per column
    width).
     */
    public final void add(ColumnWidthMetric columnWidthSpecifier) {
        columnWidths.add(columnWidthSpecifier);
    }

    // remove any previously set column widths
    public final void clear() {
        columnWidths.clear();
    }

    /*
    Parse passed columnWidths and populate columnWidthValues and columnWidthTypes, which can be used to
    process the widths into a relative scale
     */
    protected void parseColumnWidths(ArrayList<ColumnWidthMetric> columnWidths, ArrayList columnWidthValues, ArrayList<String> columnWidthTypes) {

        // Both output lists stay parallel to the input, so entry i describes column i.
        for (int i = 0; i < columnWidths.size(); i++) {

            String width = columnWidths.get(i).getSimpleWidthSpecifier();

            Object size = null;
            String type = null;

            // Only "px" is matched case-insensitively: "120PX" is absolute, while "2CM" matches no
            // suffix. The star, px and percent forms need integers, so "1.5*" throws
            // NumberFormatException, as does any non-numeric prefix.
            if (width.endsWith(PROPORTIONAL_ID)) {
                size = new Integer(width.substring(0, width.length() - PROPORTIONAL_ID.length()));  // don't convert
                type = PROPORTIONAL;
            } else if (width.toLowerCase().endsWith(ABSOLUTE_ID)) {
                size = new Integer(width.substring(0, width.length() - ABSOLUTE_ID.length()));      // don't convert
                type = ABSOLUTE;
            } else if (width.endsWith(PERCENT_ID)) {
                size = new Integer(width.substring(0, width.length() - PERCENT_ID.length()));       // don't convert
                type = PERCENT;
            } else if (width.endsWith(FIXED_IN_ID)) {
                // Inch and centimetre widths may be fractional; for example, "1.5in" gives 1.5f.
                size = new Float(width.substring(0, width.length() - FIXED_IN_ID.length()));
                type = FIXED_IN;
            } else if (width.endsWith(FIXED_CM_ID)) {
                size = new Float(width.substring(0, width.length() - FIXED_CM_ID.length()));
                type = FIXED_CM;
            }

            // Added even when the suffix is unrecognised, as a null size and null type, so that
            // positions stay aligned.
            columnWidthValues.add(size);
            columnWidthTypes.add(type);
        }

    }

    /*
    Return the widths of the header columns
     */
    public abstract float[] getHeaderWidths();

    /*
    Sum up total values of proportional widths
     */
    protected int getProportionSum(ArrayList columnWidthValues, ArrayList columnWidthTypes) {
        return getIntSum(columnWidthValues, columnWidthTypes, PROPORTIONAL);
    }

    /*
    Sum up total values of absolute widths
     */
    protected int getAbsoulteSum(ArrayList columnWidthValues, ArrayList columnWidthTypes) {
        return getIntSum(columnWidthValues, columnWidthTypes, ABSOLUTE);
    }

    /*
    Sum up total values of percent widths
    */
    protected int getPercentSum(ArrayList columnWidthValues, ArrayList columnWidthTypes) {
        return getIntSum(columnWidthValues, columnWidthTypes, PERCENT);
    }

    /*
    Sum up total values of fixed widths
     */
    protected float getFixedSum(ArrayList columnWidthValues, ArrayList columnWidthTypes) {
        // The result is in inches: "2in" plus "2.54cm" gives 2 + 1 = 3.0.
        float fixedInchesSum = getFloatSum(columnWidthValues, columnWidthTypes, FIXED_IN);
        float fixedCmSum = getFloatSum(columnWidthValues, columnWidthTypes, FIXED_CM);
        return fixedInchesSum + fixedCmSum;
    }

    /*
       Sum up total values of passed widths treating them as ints
       */
    private int getIntSum(ArrayList columnWidthValues, ArrayList columnWidthTypes, String type) {
        int sum = 0;

        // The loop bound is the size of the columnWidths field, so the passed lists must be at
        // least that long. A null type from an unrecognised suffix is skipped here.
        for (int i = 0; i < columnWidths.size(); i++) {
            if (type.equalsIgnoreCase((String) columnWidthTypes.get(i)))
                sum += ((Integer)columnWidthValues.get(i)).intValue();
        }

        return sum;
    }

    /*
        Sum up total values of passed widths treating them as floats
        */
    private float getFloatSum(ArrayList columnWidthValues, ArrayList columnWidthTypes, String type) {
        float sum = (float)0.0;

        for (int i = 0; i < columnWidths.size(); i++) {
            if (type.equalsIgnoreCase((String) columnWidthTypes.get(i))) {
                if (type.equalsIgnoreCase(FIXED_CM)) { // convert centimeters to inches
                    // Centimetres are divided by 2.54; for example, 5.08 cm adds 2.0.
                    sum += ((Float) columnWidthValues.get(i)).floatValue() / (float)2.54;
                } else {
                    sum += ((Float) columnWidthValues.get(i)).floatValue();
                }
            }
        }

        return sum;
    }
}
