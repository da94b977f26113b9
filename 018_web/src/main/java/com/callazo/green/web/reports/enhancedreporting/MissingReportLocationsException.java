package com.callazo.green.web.reports.enhancedreporting;

/**
 * A report that has no locations to run at, with the number of the error the user is told of.
 */
public class MissingReportLocationsException extends RuntimeException
{
    private final int errorNumber;

    public MissingReportLocationsException(String message, int errorNumber)
    {
        super(message);
        this.errorNumber = errorNumber;
    }

    public int getErrorNumber()
    {
        return errorNumber;
    }
}
