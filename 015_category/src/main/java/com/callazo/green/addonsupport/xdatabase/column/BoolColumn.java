/*
 * Defines a boolean column that is also an SQL condition, so it can be passed straight to where().
 * As a column it reports its table, name and type and reads values; as an expression it writes its
 * qualified name and lists itself in collectColumns, which lets Query add its table to FROM.
 */
package com.callazo.green.addonsupport.xdatabase.column;

import com.callazo.green.addonsupport.xdatabase.AllowNull;
import com.callazo.green.addonsupport.xdatabase.TableSchema;
import com.callazo.green.addonsupport.xdatabase.dsl.Column;
import com.callazo.green.addonsupport.xdatabase.dsl.SetExpression;
import com.callazo.green.addonsupport.xdatabase.dsl.SqlFragment;
import com.callazo.green.addonsupport.xdatabase.type.SQLBool;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

/**
 * A BOOLEAN column; as a condition it holds where the column is true. SQL NULL reads as false.
 */
public class BoolColumn extends SQLBool implements Column {
    private final TableSchema table;
    private final String name;
    private final AllowNull allowNull;

    public BoolColumn(TableSchema table, String name, AllowNull allowNull) {
        this.table = table;
        this.name = name;
        this.allowNull = allowNull;
    }

    public String getName() {
        return name;
    }

    public TableSchema getTable() {
        return table;
    }

    public boolean isNullAllowed() {
        return allowNull == AllowNull.TRUE;
    }

    public String getSqlDefinition() {
        return "BOOLEAN";
    }

    public Boolean read(ResultSet resultSet, int index) throws SQLException {
        // No wasNull check follows, unlike in LongColumn, and the primitive is boxed, so the
        // result is never null.
        return resultSet.getBoolean(index);
    }

    public SetExpression set(boolean value) {
        return new SetExpression(this, value);
    }

    public void appendTo(SqlFragment fragment) {
        // The name is qualified with the table so it stays unambiguous when a query's FROM lists
        // several tables.
        fragment.append(table.getName() + "." + name);
    }

    public void collectColumns(List<Column> columns) {
        columns.add(this);
    }

    public String toString() {
        return table.getName() + "." + name;
    }
}
