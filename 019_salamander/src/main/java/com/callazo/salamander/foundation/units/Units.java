package com.callazo.salamander.foundation.units;

/**
 * The English units library texts use, each with its metric counterpart and the conversions
 * between them. In XHTML a value's unit is named by the attribute "units" of its element.
 */
public enum Units {
    degF("°F", "°C", UnitConversion.fahrenheitToCelsius, UnitConversion.celsiusToFahrenheit),
    deltaF("Δ°F", "Δ°C", UnitConversion.deltaFahrenheitToDeltaCelsius, UnitConversion.deltaCelsiusToDeltaFahrenheit),
    cfm("cfm", "l/s", UnitConversion.cfmToLitersPerSecond, UnitConversion.litersPerSecondToCfm),
    gpm("gpm", "l/s", UnitConversion.gpmToLitersPerSecond, UnitConversion.litersPerSecondToGpm),
    inWc("in. W.C.", "Pa", UnitConversion.inchesWaterToPascals, UnitConversion.pascalsToInchesWater),
    psi("psi", "kPa", UnitConversion.psiToKilopascals, UnitConversion.kilopascalsToPsi),
    ft("ft", "m", UnitConversion.feetToMeters, UnitConversion.metersToFeet),
    fpm("fpm", "m/s", UnitConversion.fpmToMetersPerSecond, UnitConversion.metersPerSecondToFpm),
    ;

    /** Where converted text is shown; it decides nothing but the caller's formatting. */
    public enum DisplayType {
        sequence,
        bacview,
        configuration,
    }

    private final String englishLabel;
    private final String metricLabel;
    private final UnitConversion toMetric;
    private final UnitConversion toEnglish;

    Units(String englishLabel, String metricLabel, UnitConversion toMetric, UnitConversion toEnglish) {
        this.englishLabel = englishLabel;
        this.metricLabel = metricLabel;
        this.toMetric = toMetric;
        this.toEnglish = toEnglish;
    }

    public String getEnglishLabel() {
        return englishLabel;
    }

    public String getMetricLabel() {
        return metricLabel;
    }

    public UnitConversion getToMetric() {
        return toMetric;
    }

    public UnitConversion getToEnglish() {
        return toEnglish;
    }

    /** The unit named by its constant name or either label (ignoring case), or null. */
    public static Units find(String name) {
        if (name != null) {
            String trimmed = name.trim();
            for (Units unit : values()) {
                if (unit.name().equalsIgnoreCase(trimmed) || unit.englishLabel.equalsIgnoreCase(trimmed)
                        || unit.metricLabel.equalsIgnoreCase(trimmed))
                    return unit;
            }
        }
        return null;
    }

    /** True when the name is the metric label of the unit. */
    public boolean isMetricLabel(String name) {
        return name != null && metricLabel.equalsIgnoreCase(name.trim()) && !englishLabel.equalsIgnoreCase(name.trim());
    }
}
