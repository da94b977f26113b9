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

    /** The text of the column; null when the row has none. */
    public String get(CcnColumn column) {
        return columns.get(column);
    }

    public CcnFormat getFormat() {
        return format;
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
