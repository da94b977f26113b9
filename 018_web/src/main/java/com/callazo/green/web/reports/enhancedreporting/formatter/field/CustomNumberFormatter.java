package com.callazo.green.web.reports.enhancedreporting.formatter.field;

import com.callazo.green.web.reports.enhancedreporting.ReportContext;

/**
 * The formatter of the layout's "custom_number" columns (see TypeFormatterManager). The report engine gives
 * their values as plain text, so they show as the character formatter shows them.
 */
public class CustomNumberFormatter extends CharacterTypeFormatter
{
    public CustomNumberFormatter(ReportContext rptContext)
    {
        super(rptContext);
    }
}
