package com.callazo.logicbuilder.foundation;

/**
 * What kind of error an ErrorHolder is, beyond its level.
 */
public enum ErrorClassification {
    /** An ordinary error. */
    Normal,
    /**
     * An error of the special controller rules (ZN, UNI) that stops a compile unless the rules
     * are overridden for the program.
     */
    SpecialOverridableCompile
}
