package com.callazo.green.core.ui.css.validations;

import java.util.regex.Pattern;

/**
 * Checks CSS declarations as a browser in standards mode reads them: a length other than 0 needs
 * a unit there (quirks mode took a bare number as pixels), so a declaration of a length property
 * whose value holds a bare number other than 0 is not valid.
 */
public class CSS3Validator {
    /** The properties whose values are lengths. */
    private static final Pattern LENGTH_PROPERTY = Pattern.compile(
            "(?i)(width|height|min-width|min-height|max-width|max-height|top|left|right|bottom|font-size|text-indent"
                    + "|letter-spacing|word-spacing|border-spacing|border(-top|-right|-bottom|-left)?-width"
                    + "|margin(-top|-right|-bottom|-left)?|padding(-top|-right|-bottom|-left)?)");
    /** A bare number other than 0, standing alone in the value. */
    static final Pattern BARE_NUMBER = Pattern.compile("(?<![\\w.#-])(-?(?:\\d*\\.\\d+|\\d+))(?![\\w.%(])");

    /** Whether the declaration "property: value" is valid in standards mode. */
    public boolean isValidDeclaration(String property, String value) {
        if (!LENGTH_PROPERTY.matcher(property.trim()).matches())
            return true;
        java.util.regex.Matcher m = BARE_NUMBER.matcher(value);
        while (m.find()) {
            if (Double.parseDouble(m.group(1)) != 0)
                return false;
        }
        return true;
    }

    /** The value with a unit ("px") given to each bare number other than 0. */
    public String addMissingUnits(String value) {
        java.util.regex.Matcher m = BARE_NUMBER.matcher(value);
        StringBuffer fixed = new StringBuffer();
        while (m.find())
            m.appendReplacement(fixed, Double.parseDouble(m.group(1)) == 0 ? "$1" : "$1px");
        m.appendTail(fixed);
        return fixed.toString();
    }
}
