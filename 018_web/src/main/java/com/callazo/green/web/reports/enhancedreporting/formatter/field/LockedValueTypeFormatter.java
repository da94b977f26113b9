package com.callazo.green.web.reports.enhancedreporting.formatter.field;

import com.callazo.green.web.reports.enhancedreporting.ReportContext;

/**
 * The formatter of the layout's "lockedValue" columns (see TypeFormatterManager). The report engine gives
 * their values as plain text, so they show as the character formatter shows them.
 */
public class LockedValueTypeFormatter extends CharacterTypeFormatter
{
    public LockedValueTypeFormatter(ReportContext rptContext)
    {
        super(rptContext);
    }
}
