package com.callazo.green.core.ccn;

import java.util.EnumMap;
import java.util.Map;

/**
 * One row of a CCN table (a point of a CCN device): its column texts, how its value is written,
 * and the limits a new value must keep (read from the device, which needs the CCN protocol).
 */
public class CcnRow {
    private final Map<CcnColumn, String> columns = new EnumMap<CcnColumn, String>(CcnColumn.class);
    private final CcnFormat format;
    private final String lowLimit;
    private final String highLimit;

    public CcnRow(Map<CcnColumn, String> columns, CcnFormat format, String lowLimit, String highLimit) {
        this.columns.putAll(columns);
        this.format = format;
        this.lowLimit = lowLimit;
        this.highLimit = highLimit;
    }

    /** The text of the column; null when the row has none. @throws CcnException when the row cannot be read */
    public String get(CcnColumn column) throws CcnException {
        return columns.get(column);
    }

    public CcnFormat getFormat() {
        return format;
    }

    /** The rows whose values depend on this row's value (this row is their decision point). */
    private final java.util.List<CcnRow> dependencies = new java.util.ArrayList<CcnRow>();

    public boolean hasDependencies() {
        return !dependencies.isEmpty();
    }

    /** The rows whose values depend on this row's value; empty when none does. */
    public java.util.List<CcnRow> getDependencies() {
        return java.util.Collections.unmodifiableList(dependencies);
    }

    /** The lowest value allowed. @throws CcnException when the device cannot be asked */
    public String getLowLimit() throws CcnException {
        CcnException.checkLicensed();
        return lowLimit;
    }

    /** The highest value allowed. @throws CcnException when the device cannot be asked */
    public String getHighLimit() throws CcnException {
        CcnException.checkLicensed();
        return highLimit;
    }
}
