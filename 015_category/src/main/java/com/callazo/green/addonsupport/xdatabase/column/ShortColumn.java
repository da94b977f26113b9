/*
 * Defines a SMALLINT column read as a nullable Short, with set and eq overloads that take a long.
 */
package com.callazo.green.addonsupport.xdatabase.column;

import com.callazo.green.addonsupport.xdatabase.AllowNull;
import com.callazo.green.addonsupport.xdatabase.TableSchema;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * A SMALLINT column; SQL NULL reads as null.
 */
public class ShortColumn extends TypedColumn<Short> {

    public ShortColumn(TableSchema table, String name, AllowNull allowNull) {
        super(table, name, allowNull);
    }

    public String getSqlDefinition() {
        return "SMALLINT";
    }

    public Short read(ResultSet resultSet, int index) throws SQLException {
        // getShort returns 0 for NULL; checking wasNull right after tells the two apart.
        short value = resultSet.getShort(index);
        return resultSet.wasNull() ? null : value;
    }

    /** Values given as longs or ints are stored as shorts. */
    public com.callazo.green.addonsupport.xdatabase.dsl.SetExpression set(long value) {
        // The cast keeps only the low 16 bits, so 40000 is stored as -25536.
        return new com.callazo.green.addonsupport.xdatabase.dsl.SetExpression(this, Short.valueOf((short) value));
    }

    public com.callazo.green.addonsupport.xdatabase.type.SQLBool eq(long value) {
        // Casts the same way as set, then compares using the eq that takes a Short value.
        return eq(Short.valueOf((short) value));
    }
}
