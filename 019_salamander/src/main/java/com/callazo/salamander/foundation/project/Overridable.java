package com.callazo.salamander.foundation.project;

/**
 * A value the user has put in place of a default (in a sequence, configuration text or logic),
 * with the unit system it was entered in.
 */
public interface Overridable {

    public String getName();

    public String getType();

    public String getValue();

    public boolean isMetric();

    public Overridable copy();

    public void setValue(String value);

    public void setMetric(boolean metric);

    /** How the value converts between English and metric units; null when it does not. */
    public com.callazo.salamander.foundation.units.UnitConversion getConversionMethod();
}
