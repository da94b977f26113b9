package com.callazo.logicbuilder.foundation.validation.displayedfields;

import com.callazo.green.common.foundation.languages.LanguageInfo;

/**
 * A value outside the inclusive range a rule allows. The bounds are kept as the text to show, so
 * a rule may give them as numbers or already formatted (for example as durations).
 */
public class OutOfRangeError implements DisplayedFieldError {

    private final String minimum;
    private final String maximum;
    private final String value;

    public OutOfRangeError(int minimum, int maximum, String value) {
        this(String.valueOf(minimum), String.valueOf(maximum), value);
    }

    public OutOfRangeError(float minimum, float maximum, String value) {
        this(String.valueOf(minimum), String.valueOf(maximum), value);
    }

    public OutOfRangeError(String minimum, String maximum, String value) {
        this.minimum = minimum;
        this.maximum = maximum;
        this.value = value;
    }

    public String getMessage(LanguageInfo languageInfo) {
        return "The value '" + value + "' is out of range. It must be a value between " + minimum + " and " + maximum;
    }
}
