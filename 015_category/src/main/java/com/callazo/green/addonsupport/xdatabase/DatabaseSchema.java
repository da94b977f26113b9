package com.callazo.green.addonsupport.xdatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * The tables of a database, in the order they are created.
 */
public class DatabaseSchema {
    private final List<TableSchema> tables = new ArrayList<TableSchema>();

    public TableSchema addTable(String name) {
        TableSchema table = new TableSchema(name);
        tables.add(table);
        return table;
    }

    public List<TableSchema> getTables() {
        return tables;
    }
}
