/*
 * Records which columns of one table point at which columns of another. Code in this package
 * creates it with the source columns, and references() then fills in the targets; Database turns
 * it into an ALTER TABLE constraint and Query into join conditions, both pairing columns[i] with
 * referencedColumns[i].
 */
package com.callazo.green.addonsupport.xdatabase;

import com.callazo.green.addonsupport.xdatabase.dsl.Column;

/**
 * A foreign key: columns of one table referencing columns of another. Queries can join along it.
 */
public class ForeignKey {
    private final TableSchema table;
    private final String name;
    private final Column[] columns;
    /**
     * Not final: it stays null until references() is called.
     */
    private Column[] referencedColumns;

    ForeignKey(TableSchema table, String name, Column[] columns) {
        this.table = table;
        this.name = name;
        this.columns = columns;
    }

    public ForeignKey references(Column[] referencedColumns) {
        this.referencedColumns = referencedColumns;
        return this;
    }

    public String getName() {
        return name;
    }

    public TableSchema getTable() {
        return table;
    }

    public Column[] getColumns() {
        return columns;
    }

    public Column[] getReferencedColumns() {
        return referencedColumns;
    }

    public TableSchema getReferencedTable() {
        // Read from the first referenced column, so the result is null until references() has set
        // a non-empty array.
        return referencedColumns == null || referencedColumns.length == 0 ? null : referencedColumns[0].getTable();
    }
}
