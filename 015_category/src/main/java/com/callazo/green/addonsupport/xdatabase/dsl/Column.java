package com.callazo.green.addonsupport.xdatabase.dsl;

import com.callazo.green.addonsupport.xdatabase.TableSchema;

/**
 * A column of a table.
 */
public interface Column {

    String getName();

    TableSchema getTable();

    /** The column's SQL type in a CREATE TABLE statement. */
    String getSqlDefinition();

    boolean isNullAllowed();

    /** Reads this column's value from a JDBC result at the index. */
    Object read(java.sql.ResultSet resultSet, int index) throws java.sql.SQLException;
}
