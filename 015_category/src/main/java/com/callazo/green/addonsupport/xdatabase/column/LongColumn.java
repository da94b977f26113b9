/*
 * Defines a column of 64-bit integers whose SQL NULL reads back as null.
 */
package com.callazo.green.addonsupport.xdatabase.column;

import com.callazo.green.addonsupport.xdatabase.AllowNull;
import com.callazo.green.addonsupport.xdatabase.TableSchema;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * A BIGINT column; SQL NULL reads as null.
 */
public class LongColumn extends TypedColumn<Long> {

    public LongColumn(TableSchema table, String name, AllowNull allowNull) {
        super(table, name, allowNull);
    }

    public String getSqlDefinition() {
        return "BIGINT";
    }

    public Long read(ResultSet resultSet, int index) throws SQLException {
        // getLong returns 0 for NULL, so wasNull is checked right after to tell a stored 0 from a
        // missing value.
        long value = resultSet.getLong(index);
        return resultSet.wasNull() ? null : value;
    }
}
