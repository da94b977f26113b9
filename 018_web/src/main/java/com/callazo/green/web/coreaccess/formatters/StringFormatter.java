package com.callazo.green.web.coreaccess.formatters;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.web.coreaccess.ValueFormatter;

import java.util.regex.Pattern;

/**
 * Shows a character string as it is; text entered must keep the maximum length and match the
 * regular expression, when they are set.
 */
public class StringFormatter implements ValueFormatter {

    private int maxLength = 0;
    private Pattern pattern;

    /**
     * @param maxLength the most characters a value may have (0: no limit)
     */
    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
    }

    /**
     * @param regExpression the pattern a whole value must match (null: any)
     * @throws java.util.regex.PatternSyntaxException if it is no valid pattern
     */
    public void setRegExpression(String regExpression) {
        pattern = regExpression == null ? null : Pattern.compile(regExpression);
    }

    @Override
    public String toDisplayString(String coreValue) {
        return coreValue;
    }

    @Override
    public String fromDisplayString(String displayValue) throws CJDataValueException {
        String value = displayValue == null ? "" : displayValue;
        if (maxLength > 0 && value.length() > maxLength) {
            throw new CJDataValueException("\"" + value + "\" is longer than " + maxLength + " characters");
        }
        if (pattern != null && !pattern.matcher(value).matches()) {
            throw new CJDataValueException("\"" + value + "\" does not match " + pattern.pattern());
        }
        return value;
    }
}
