package com.callazo.green.report.engine;

/**
 * A report would output more rows than its context allows; the report stops.
 */
public class MaxCountExceededException extends Exception {
    public MaxCountExceededException(int maxCount) {
        super("The report has more than " + maxCount + " results");
    }
}
