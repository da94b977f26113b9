package com.callazo.salamander.foundation.units;

/**
 * The conversions between English (inch-pound) and metric units that library values may need.
 * Each constant is named after its direction and converts one value.
 */
public enum UnitConversion {
    /** Absolute temperature, degrees Fahrenheit to Celsius. */
    fahrenheitToCelsius {
        public double convert(double value) {
            return (value - 32.0) * 5.0 / 9.0;
        }
    },
    celsiusToFahrenheit {
        public double convert(double value) {
            return value * 9.0 / 5.0 + 32.0;
        }
    },
    /** Temperature difference, Fahrenheit degrees to Celsius degrees. */
    deltaFahrenheitToDeltaCelsius {
        public double convert(double value) {
            return value * 5.0 / 9.0;
        }
    },
    deltaCelsiusToDeltaFahrenheit {
        public double convert(double value) {
            return value * 9.0 / 5.0;
        }
    },
    /** Air flow, cubic feet per minute to litres per second. */
    cfmToLitersPerSecond {
        public double convert(double value) {
            return value * 0.471947443;
        }
    },
    litersPerSecondToCfm {
        public double convert(double value) {
            return value / 0.471947443;
        }
    },
    /** Water flow, US gallons per minute to litres per second. */
    gpmToLitersPerSecond {
        public double convert(double value) {
            return value * 0.0630901964;
        }
    },
    litersPerSecondToGpm {
        public double convert(double value) {
            return value / 0.0630901964;
        }
    },
    /** Duct pressure, inches of water column to pascals. */
    inchesWaterToPascals {
        public double convert(double value) {
            return value * 249.08891;
        }
    },
    pascalsToInchesWater {
        public double convert(double value) {
            return value / 249.08891;
        }
    },
    /** Pipe pressure, pounds per square inch to kilopascals. */
    psiToKilopascals {
        public double convert(double value) {
            return value * 6.894757;
        }
    },
    kilopascalsToPsi {
        public double convert(double value) {
            return value / 6.894757;
        }
    },
    /** Length, feet to metres. */
    feetToMeters {
        public double convert(double value) {
            return value * 0.3048;
        }
    },
    metersToFeet {
        public double convert(double value) {
            return value / 0.3048;
        }
    },
    /** Velocity, feet per minute to metres per second. */
    fpmToMetersPerSecond {
        public double convert(double value) {
            return value * 0.00508;
        }
    },
    metersPerSecondToFpm {
        public double convert(double value) {
            return value / 0.00508;
        }
    },
    /** No change. */
    none {
        public double convert(double value) {
            return value;
        }
    };

    public abstract double convert(double value);
}
