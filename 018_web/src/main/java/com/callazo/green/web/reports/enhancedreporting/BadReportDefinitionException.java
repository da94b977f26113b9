package com.callazo.green.web.reports.enhancedreporting;

/**
 * A report definition (layout) that cannot be run as it stands, with the number of the error the
 * user is told of (0 when the definition gives none).
 */
public class BadReportDefinitionException extends RuntimeException
{
    private final int errorNumber;

    public BadReportDefinitionException(String message)
    {
        this(message, null, 0);
    }

    public BadReportDefinitionException(String message, Throwable cause, int errorNumber)
    {
        super(message, cause);
        this.errorNumber = errorNumber;
    }

    public int getErrorNumber()
    {
        return errorNumber;
    }
}
