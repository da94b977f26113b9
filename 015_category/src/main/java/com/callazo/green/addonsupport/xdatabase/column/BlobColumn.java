/*
 * Defines a binary column stored as BYTEA.
 */
package com.callazo.green.addonsupport.xdatabase.column;

import com.callazo.green.addonsupport.xdatabase.AllowNull;
import com.callazo.green.addonsupport.xdatabase.TableSchema;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * A column of binary data (BYTEA).
 */
public class BlobColumn extends TypedColumn<byte[]> {

    public BlobColumn(TableSchema table, String name, AllowNull allowNull) {
        super(table, name, allowNull);
    }

    public String getSqlDefinition() {
        return "BYTEA";
    }

    /**
     * getBytes gives null for SQL NULL, so no wasNull check is needed, unlike in the numeric
     * columns.
     */
    public byte[] read(ResultSet resultSet, int index) throws SQLException {
        return resultSet.getBytes(index);
    }
}
