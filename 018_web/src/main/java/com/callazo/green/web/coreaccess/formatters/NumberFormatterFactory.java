package com.callazo.green.web.coreaccess.formatters;

import com.callazo.green.core.data.CoreNode;

import java.util.Locale;

/**
 * Makes the number formatters of the small-text pages' number controls.
 */
public class NumberFormatterFactory {

    private NumberFormatterFactory() {
    }

    /**
     * @return the number the text names, or null if it is null or not a whole number
     */
    public static Integer getInteger(String text) {
        if (text == null) {
            return null;
        }
        try {
            return Integer.valueOf(text.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * @param node      the node of the value
     * @param usesValue whether the value shown is the node's value (not one of its attributes,
     *                  which are shown unscaled)
     */
    public static NumberFormatter createNumberFormatter(CoreNode node, short dataType, Integer minLeftDigits,
                                                        Integer maxRightDigits, double scalingFactor, boolean showPlus,
                                                        boolean usesValue, Locale locale) {
        return new NumberFormatter(dataType, minLeftDigits, maxRightDigits, usesValue ? scalingFactor : 1.0, showPlus, locale);
    }
}
