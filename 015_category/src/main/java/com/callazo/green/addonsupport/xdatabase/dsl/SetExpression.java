/*
 * Holds a column and the value an INSERT or UPDATE stores in it; TypedColumn.set builds it with a
 * value of the column's type.
 */
package com.callazo.green.addonsupport.xdatabase.dsl;

/**
 * "column = value" in an INSERT or UPDATE.
 */
public class SetExpression {
    private final Column column;
    private final Object value;

    public SetExpression(Column column, Object value) {
        this.column = column;
        this.value = value;
    }

    public Column getColumn() {
        return column;
    }

    public Object getValue() {
        return value;
    }
}
