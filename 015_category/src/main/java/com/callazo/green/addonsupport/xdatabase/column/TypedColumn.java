/*
 * Gives a column its table, name and nullability, and lets it act as a typed expression. It
 * renders as the qualified name "table.column", reports itself as the one column it reads, and
 * pairs itself with a value for an INSERT or UPDATE.
 */
package com.callazo.green.addonsupport.xdatabase.column;

import com.callazo.green.addonsupport.xdatabase.AllowNull;
import com.callazo.green.addonsupport.xdatabase.TableSchema;
import com.callazo.green.addonsupport.xdatabase.dsl.Column;
import com.callazo.green.addonsupport.xdatabase.dsl.SetExpression;
import com.callazo.green.addonsupport.xdatabase.dsl.SqlFragment;
import com.callazo.green.addonsupport.xdatabase.type.SQLType;

import java.util.List;

/**
 * A column holding values of one Java type.
 */
public abstract class TypedColumn<T> extends SQLType<T> implements Column {
    private final TableSchema table;
    private final String name;
    private final AllowNull allowNull;

    protected TypedColumn(TableSchema table, String name, AllowNull allowNull) {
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
        // Only AllowNull.TRUE counts as nullable, and any other value, null included, means not
        // nullable.
        return allowNull == AllowNull.TRUE;
    }

    public SetExpression set(T value) {
        return new SetExpression(this, value);
    }

    public void appendTo(SqlFragment fragment) {
        // No placeholder or parameter is added, because a column is plain text in the SQL.
        fragment.append(table.getName() + "." + name);
    }

    public void collectColumns(List<Column> columns) {
        // Adding itself lets a condition such as price.gt(5) report this column and so its table.
        columns.add(this);
    }

    public String toString() {
        return table.getName() + "." + name;
    }
}
