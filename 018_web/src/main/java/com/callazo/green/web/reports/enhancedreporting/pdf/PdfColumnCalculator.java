/*
 * Converts a list of column width specifications into header widths in points for a page of a
 * given width in points. Each column is typed as proportional (P), absolute points (A), percent of
 * page (C) or fixed inches (FI). Absolute, fixed and percent widths are subtracted from the page
 * width first. What is left is shared among the proportional columns by their weights.
 */
package com.callazo.green.web.reports.enhancedreporting.pdf;

import com.callazo.green.web.reports.enhancedreporting.util.AbstractColumnCalculator;

import java.util.ArrayList;

/**
 * For conversion between inches and points divide or multiply by 72 respectively.
 */
public class PdfColumnCalculator extends AbstractColumnCalculator
{


	private int pageWidth= 0;
	
    public PdfColumnCalculator(int pageWidth)
    {
        columnWidths = new ArrayList();
        this.pageWidth = pageWidth;
    }
    
    
    public PdfColumnCalculator(ArrayList columnWidths, int pageWidth)
    {
        this.columnWidths = columnWidths;
        this.pageWidth = pageWidth;
    
    }
	
    /**
     *   
     * @return widths for the header cells
     */
    @Override
	public float[] getHeaderWidths()
	{
        ArrayList columnWidthVals = new ArrayList();
        ArrayList columnWidthTypes = new ArrayList();

		parseColumnWidths(columnWidths, columnWidthVals, columnWidthTypes);
		
		int propor = getProportionSum(columnWidthVals, columnWidthTypes);  
		int absolute = getAbsoulteSum(columnWidthVals, columnWidthTypes);
		int pcent = getPercentSum(columnWidthVals, columnWidthTypes);
		float fixedwidth = getFixedSum(columnWidthVals, columnWidthTypes);
		// Example: page 612, absolute 100, fixed 1.5 in (108) and percent 20 (122.4) give 612 -
		// round(330.4) = 282 points left for proportional columns.
		int unallocatedWidth = (pageWidth - Math.round(absolute + (fixedwidth * 72.0F) + ((pcent / 100.0F) * pageWidth)));
		// Division is done in float, so the fraction is kept. For example, 251 / 3 gives 83.67.
		// A proportion sum of 0 avoids dividing by zero.
		float unit = (propor == 0?0:((float)unallocatedWidth/propor));
		// One entry per configured column; the parsed value and type lists are read at the same
		// index.
		float[]headerwidths = new float[columnWidths.size()];
		for(int i=0; i<headerwidths.length; i++)
		{ 
			float headerValue = 0;
			if( "P".equalsIgnoreCase((String)columnWidthTypes.get(i)) )
			{
				// With 282 unallocated points and weights 1 and 2, unit is 94, so these columns
				// get 94 and 188.
				headerValue = ((Integer)columnWidthVals.get(i)).floatValue() *  unit;
			}
			else if( "A".equalsIgnoreCase((String)columnWidthTypes.get(i)) )
			{
				headerValue = ((Integer)columnWidthVals.get(i)).intValue();
			}
			else if( "C".equalsIgnoreCase((String)columnWidthTypes.get(i)) )
			{
				double percentage = ((Integer)columnWidthVals.get(i)).floatValue() / 100.0;
				// Truncated to whole points: 20 percent of 612 is 122.4 and becomes 122.
				headerValue = (int)(percentage * pageWidth);
			}
            else if ("FI".equalsIgnoreCase((String) columnWidthTypes.get(i)) )
            {
                float fixedWidthInVal =  ((Float) columnWidthVals.get(i)).floatValue();
                headerValue = fixedWidthInVal * 72.0F;
            }
			// A type matching none of the four codes leaves the width at 0.
			headerwidths[i] = headerValue;
		}
		return headerwidths;
	}
}
