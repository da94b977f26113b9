package com.callazo.green.web.reports.enhancedreporting.formatter.field;

import com.callazo.green.web.reports.enhancedreporting.ReportContext;

/**
 * The formatter of the layout's "displayName" columns (see TypeFormatterManager). The report engine gives
 * their values as plain text, so they show as the character formatter shows them.
 */
public class DisplayNameFormatter extends CharacterTypeFormatter
{
    public DisplayNameFormatter(ReportContext rptContext)
    {
        super(rptContext);
    }
}
