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

    protected CcnTable(Map<String, CcnRow> rows) {
        this.rows.putAll(rows);
    }

    /**
     * The table the node stands for, read from its device.
     * @throws CcnException when the CCN protocol is not licensed
     */
    public static CcnTable getTable(CoreNode node) throws CcnException {
        CcnException.checkLicensed();
        throw new CcnException("No CCN connection to read " + node.getPath());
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
