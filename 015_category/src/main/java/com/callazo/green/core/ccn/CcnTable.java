package com.callazo.green.core.ccn;

import com.callazo.green.core.data.CoreNode;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A table of a CCN device (its points, configuration or service values), read from the device
 * and written back to it over the CCN network, which needs the licensed CCN protocol.
 */
public class CcnTable {
    private final Map<String, CcnRow> rows = new LinkedHashMap<String, CcnRow>();

    private String name;
    private String type;
    private String instance;
    private String number;

    protected CcnTable(Map<String, CcnRow> rows) {
        this.rows.putAll(rows);
    }

    /**
     * @param type     the table's type number on the device (ALARM_TYPE for its alarm table)
     * @param instance the instance of the table among those of its type
     * @param number   the table's number on the device
     */
    protected CcnTable(String name, String type, String instance, String number, Map<String, CcnRow> rows) {
        this(rows);
        this.name = name;
        this.type = type;
        this.instance = instance;
        this.number = number;
    }

    /** The type number of a device's alarm table (its rows are alarms, see the alarm columns of CcnColumn). */
    public static final String ALARM_TYPE = "7";

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getInstance() {
        return instance;
    }

    public String getNumber() {
        return number;
    }

    /** Whether the table is its device's alarm table. */
    public boolean isAlarmTable() {
        return ALARM_TYPE.equals(type);
    }

    /**
     * The table the node stands for, read from its device.
     * @throws CcnException when the CCN protocol is not licensed
     */
    public static CcnTable getTable(CoreNode node) throws CcnException {
        CcnException.checkLicensed();
        throw new CcnException("No CCN connection to read " + node.getPath());
    }

    /** The rows, in the table's order. */
    public java.util.List<CcnRow> getRows() {
        return new java.util.ArrayList<CcnRow>(rows.values());
    }

    /** The row of the id; null when the table has none. */
    public CcnRow getRow(String id) {
        return rows.get(id);
    }

    /** Writes the changed values to the device. @throws CcnException when it cannot be reached */
    public void commit() throws CcnException {
        CcnException.checkLicensed();
    }

    /** Whether a decision point (a value the device's configuration depends on) changed. */
    public boolean hasDecisionPointChanged() {
        return false;
    }

    /** Whether the values must be read from the device again. */
    public boolean needsMakeFresh() {
        return false;
    }

    /** Reads the values from the device again. @throws CcnException when it cannot be reached */
    public void makeFresh() throws CcnException {
        CcnException.checkLicensed();
    }
}
