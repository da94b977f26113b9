package com.callazo.green.common.foundation.serialize.table;

import java.util.List;

/**
 * A table whose cells can be written out as text, row by row under a header row, and read back:
 * the imported header row says which column each imported value belongs to.
 */
public interface TableData {

    /** @return true when a header row is written before the rows. */
    boolean serializeHeaders();

    String getHeaderValue(int column);

    int getNumberOfRows();

    int getNumberOfColumns();

    String getStringValueAt(int row, int column);

    /** Reads the imported header row: the column names in the order the row values come. */
    void setColumnsAs(List<String> columnValues);

    /**
     * Reads one imported row, its values in the order of the header row.
     *
     * @return true when the row was taken into the table
     */
    boolean setRowValues(List<String> rowValues, int rowNumber);
}
