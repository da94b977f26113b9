package com.callazo.green.web.coreaccess.formatters;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.web.coreaccess.ValueFormatter;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.util.Locale;

/**
 * Shows a number in the user's locale: whole numbers for the integer data types (see DataType:
 * 3 unsigned, 4 signed), up to the given digits after the point for the others, at least the
 * given digits before it, optionally with a plus sign, and multiplied by a scaling factor.
 */
public class NumberFormatter implements ValueFormatter {

    private final DecimalFormat format;
    private final double scalingFactor;

    public NumberFormatter(short dataType, Locale locale) {
        this(dataType, null, null, 1.0, false, locale);
    }

    public NumberFormatter(short dataType, Integer minLeftDigits, Integer maxRightDigits, double scalingFactor,
                           boolean showPlus, Locale locale) {
        format = new DecimalFormat("0", DecimalFormatSymbols.getInstance(locale == null ? Locale.getDefault() : locale));
        format.setGroupingUsed(false);
        boolean integer = dataType == 3 || dataType == 4;
        format.setMaximumFractionDigits(integer ? 0 : (maxRightDigits != null ? maxRightDigits : 6));
        if (minLeftDigits != null) {
            format.setMinimumIntegerDigits(minLeftDigits);
        }
        if (showPlus) {
            format.setPositivePrefix("+");
        }
        this.scalingFactor = scalingFactor == 0 ? 1.0 : scalingFactor;
    }

    /**
     * A value that is not a number is shown as it is.
     */
    @Override
    public String toDisplayString(String coreValue) {
        if (coreValue == null || coreValue.trim().length() == 0) {
            return "";
        }
        try {
            return format.format(new BigDecimal(coreValue.trim()).multiply(BigDecimal.valueOf(scalingFactor)));
        } catch (NumberFormatException e) {
            return coreValue;
        }
    }

    @Override
    public String fromDisplayString(String displayValue) throws CJDataValueException {
        String text = displayValue == null ? "" : displayValue.trim();
        if (text.startsWith("+")) {
            text = text.substring(1);
        }
        NumberFormat parser = (NumberFormat) format.clone();
        ((DecimalFormat) parser).setPositivePrefix("");
        ((DecimalFormat) parser).setParseBigDecimal(true);
        ParsePosition position = new ParsePosition(0);
        Number number = parser.parse(text, position);
        if (number == null || position.getIndex() != text.length() || text.isEmpty()) {
            throw new CJDataValueException("\"" + displayValue + "\" is not a number");
        }
        BigDecimal value = ((BigDecimal) number).divide(BigDecimal.valueOf(scalingFactor), java.math.MathContext.DECIMAL64);
        return value.stripTrailingZeros().toPlainString();
    }
}
