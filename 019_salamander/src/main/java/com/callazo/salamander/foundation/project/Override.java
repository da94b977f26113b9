/*
 * Holds one named override of an output value: a name (or expression), a value and a type string,
 * plus either a metric flag or a UnitConversion depending on the constructor used. Both
 * constructors store the type through setType. Equality looks at name, type, the conversion method
 * instance and the metric flag, but never at value, so two overrides that differ only in value
 * compare equal.
 */
package com.callazo.salamander.foundation.project;

import com.callazo.salamander.foundation.units.UnitConversion;

/**
 * The Override class is a class with a name value pair that is used
 * to hold information that will override output value
 */

public class Override extends Instance implements Overridable {
    private String name;
    private String value;
    private UnitConversion conversionMethod;
    private String type;
    /**
     * Defaults to imperial; the UnitConversion constructor never sets it, so those overrides
     * always read as imperial.
     */
    private boolean isMetric = false;

    /**
     * Known type strings; the constructors accept any string and do not check against these.
     */
    public final static String TYPE_SEQUENCE = "sequence";
    public final static String TYPE_CONFIGURATION_TEXT = "configuration_text";
    public final static String TYPE_PARSE_FILE = "parse_file";

    public Override(String type, String name, String value, boolean metric) {
        this.setType(type);
        this.name = name;
        this.value = value;
        this.isMetric = metric;
    }

    /**
     * The first argument is stored as the override's name, so getName returns the expression.
     */
    public Override(String type, String gqlExpression, String value, UnitConversion conversionMethod) {
        this.setType(type);
        this.name = gqlExpression;
        this.value = value;
        this.conversionMethod = conversionMethod;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void setConversionMethod(UnitConversion conversionMethod) {
        this.conversionMethod = conversionMethod;
    }

    public UnitConversion getConversionMethod() {
        return conversionMethod;
    }

    public boolean isMetric() {
        return isMetric;
    }

    public void setMetric(boolean metric) {
        isMetric = metric;
    }

    /**
     * Builds the copy with the metric constructor from type, name, value and metric flag.
     */
    public Overridable copy() {
        return new Override(getType(), name, value, isMetric);
    }

    public boolean equals(Object object) {
        if (object instanceof Override) {
            Override compareOverride = (Override) object;
            // Conversion methods compare by reference: if either side is null both must be, e.g.
            // null against a set method returns false, and the check below then requires the very
            // same instance.
            if (this.conversionMethod == null || compareOverride.conversionMethod == null) {
                if (compareOverride.conversionMethod != this.conversionMethod) {
                    return false;
                }
            }

            return (this.name.equals(compareOverride.getName()) &&
                    this.type.equals(compareOverride.getType()) &&
                    this.conversionMethod == compareOverride.conversionMethod &&
                    this.isMetric == compareOverride.isMetric());
        }

        return false;
    }

    /**
     * Example output: "width = 10 Imperial Type: sequence Conversion Method: null".
     */
    public String toString() {
        return name + " = " + value + " " + (isMetric? "Metric" : "Imperial") + " Type: " + type + " Conversion Method: " + conversionMethod;
    }
}
