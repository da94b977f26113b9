package com.callazo.green.addonsupport.xdatabase.type;

import com.callazo.green.addonsupport.xdatabase.dsl.Column;
import com.callazo.green.addonsupport.xdatabase.dsl.OrderByExpression;
import com.callazo.green.addonsupport.xdatabase.dsl.SqlFragment;

import java.util.List;

/**
 * A typed SQL expression (a column or a condition) that renders itself as SQL text with '?'
 * placeholders and the values for them.
 */
public abstract class SQLType<T> {

    /** Appends this expression's SQL to the fragment and its values to the fragment's parameters. */
    public abstract void appendTo(SqlFragment fragment);

    /** The columns this expression reads, so a query knows which tables it needs. */
    public abstract void collectColumns(List<Column> columns);

    public SQLBool eq(T value) {
        return value == null ? isNull() : SQLBool.compare(this, "=", value);
    }

    public SQLBool ne(T value) {
        return value == null ? isNotNull() : SQLBool.compare(this, "<>", value);
    }

    public SQLBool lt(T value) {
        return SQLBool.compare(this, "<", value);
    }

    public SQLBool gt(T value) {
        return SQLBool.compare(this, ">", value);
    }

    public SQLBool eq(SQLType<T> other) {
        return SQLBool.compareExpressions(this, "=", other);
    }

    public SQLBool isNull() {
        return SQLBool.postfix(this, " IS NULL");
    }

    public SQLBool isNotNull() {
        return SQLBool.postfix(this, " IS NOT NULL");
    }

    public OrderByExpression asc() {
        return new OrderByExpression(this, true);
    }

    public OrderByExpression desc() {
        return new OrderByExpression(this, false);
    }
}
