package com.callazo.green.web.ccn.tables;

import com.callazo.green.common.PropertyResource;
import com.callazo.green.core.ccn.CcnColumn;
import com.callazo.green.core.ccn.CcnException;
import com.callazo.green.core.ccn.CcnRow;
import com.callazo.green.web.coreaccess.Association;
import com.callazo.green.web.coreaccess.CcnUITable;
import com.callazo.green.web.coreaccess.SingleValuedAssociation;

/**
 * The cell of a CCN table an association names: its expression is the row's id, optionally
 * followed by "." and a column (NAME, VALUE, UNITS, DESCRIPTION, URL; VALUE when none).
 */
public class CcnTableCell {

    private final CcnUITable table;
    private final String rowId;
    private final CcnColumn column;
    private final PropertyResource resource;

    private CcnTableCell(CcnUITable table, String rowId, CcnColumn column, PropertyResource resource) {
        this.table = table;
        this.rowId = rowId;
        this.column = column;
        this.resource = resource;
    }

    public static CcnTableCell getCell(Association assoc, CcnUITable table, PropertyResource resource) {
        String expression = assoc instanceof SingleValuedAssociation ? ((SingleValuedAssociation) assoc).getExpression() : null;
        if (expression == null) {
            expression = assoc.getId();
        }
        CcnColumn column = CcnColumn.VALUE;
        int dot = expression.lastIndexOf('.');
        if (dot > 0) {
            try {
                column = CcnColumn.valueOf(expression.substring(dot + 1).toUpperCase());
                expression = expression.substring(0, dot);
            } catch (IllegalArgumentException e) {
                // not a column: the whole expression is the row's id
            }
        }
        return new CcnTableCell(table, expression, column, resource);
    }

    /**
     * @return the row of the cell, or null if the table has none of its id
     */
    public CcnRow getRow() {
        return table.getTable().getRow(rowId);
    }

    /**
     * @return the column's name as the user reads it
     */
    public String getColumnName() {
        String name = column.name().toLowerCase();
        return resource == null ? name : resource.lookup(name);
    }

    public String get() throws CcnException {
        CcnRow row = getRow();
        if (row == null) {
            throw new CcnException("The table of " + table.getNode().getPath() + " has no row " + rowId);
        }
        return row.get(column);
    }

    /**
     * Values are written to the device, over the CCN network; this server has no CCN connection.
     */
    public void set(String value) throws CcnException {
        throw new CcnException("No CCN connection to write " + rowId + " of " + table.getNode().getPath());
    }

    /**
     * @return the characters the cell's control shows: its value's length
     */
    public String getSize() {
        try {
            String value = get();
            return Integer.toString(value == null ? 0 : value.length());
        } catch (CcnException e) {
            return "0";
        }
    }

    /**
     * The NAME, UNITS and DESCRIPTION columns are not changed from a page.
     */
    public void setupAssociation(SingleValuedAssociation assoc) {
        if (column != CcnColumn.VALUE) {
            assoc.setReadOnly();
        }
    }
}
