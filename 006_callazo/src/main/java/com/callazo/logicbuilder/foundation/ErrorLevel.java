package com.callazo.logicbuilder.foundation;

/**
 * How bad an error is, from least to most severe. A FATAL error stops a file from being
 * compiled or opened; a WARNING does not.
 */
public enum ErrorLevel {
    NONE,
    WARNING,
    FATAL;

    /**
     * @return the more severe of the two levels; a null level counts as less severe than any.
     */
    public static ErrorLevel getMostSevereErrorLevel(ErrorLevel first, ErrorLevel second) {
        if (first == null) {
            return second;
        }
        if (second == null) {
            return first;
        }
        return first.compareTo(second) >= 0 ? first : second;
    }
}
