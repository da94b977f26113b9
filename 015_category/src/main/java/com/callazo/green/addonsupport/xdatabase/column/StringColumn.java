/*
 * Describes a text column whose length picks its CREATE TABLE type, and reads its value from a
 * JDBC result by index as a string.
 */
package com.callazo.green.addonsupport.xdatabase.column;

import com.callazo.green.addonsupport.xdatabase.AllowNull;
import com.callazo.green.addonsupport.xdatabase.TableSchema;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * A VARCHAR column of a maximum length (TEXT when the length is 0).
 */
public class StringColumn extends TypedColumn<String> {
    private final int length;

    public StringColumn(TableSchema table, String name, int length, AllowNull allowNull) {
        super(table, name, allowNull);
        this.length = length;
    }

    public int getLength() {
        return length;
    }

    public String getSqlDefinition() {
        // A length of 0 or less gives TEXT, so 255 gives VARCHAR(255) while 0 or -1 gives TEXT.
        return length > 0 ? "VARCHAR(" + length + ")" : "TEXT";
    }

    public String read(ResultSet resultSet, int index) throws SQLException {
        // A SQL NULL comes back as null.
        return resultSet.getString(index);
    }
}
