package com.callazo.salamander.foundation.units;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Converts and formats single values.
 */
public class UnitConverter {

    private UnitConverter() {
    }

    public static double callUnitConverterMethod(UnitConversion conversionMethod, double value) {
        return conversionMethod == null ? value : conversionMethod.convert(value);
    }

    /**
     * Rounds to digitsRight decimals (to the nearest half with halfRound) and pads the integer part
     * with leading zeros to at least digitsLeft digits.
     */
    public static String formatNumber(double value, int digitsLeft, int digitsRight, boolean halfRound) {
        double rounded = halfRound ? Math.round(value * 2.0) / 2.0 : value;
        int scale = Math.max(digitsRight, halfRound && rounded != Math.rint(rounded) ? 1 : 0);
        String text = BigDecimal.valueOf(rounded).setScale(scale, RoundingMode.HALF_UP).toPlainString();
        boolean negative = text.startsWith("-");
        if (negative)
            text = text.substring(1);
        int dot = text.indexOf('.');
        int integerDigits = dot < 0 ? text.length() : dot;
        StringBuilder builder = new StringBuilder();
        for (int i = integerDigits; i < digitsLeft; i++)
            builder.append('0');
        builder.append(text);
        return (negative ? "-" : "") + builder;
    }
}
