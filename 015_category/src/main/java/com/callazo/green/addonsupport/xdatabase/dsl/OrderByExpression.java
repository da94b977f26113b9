/*
 * Pairs an expression with a sort direction. Rendering writes the expression's SQL, with any
 * parameters it adds, then ASC or DESC.
 */
package com.callazo.green.addonsupport.xdatabase.dsl;

import com.callazo.green.addonsupport.xdatabase.type.SQLType;

/**
 * One sort key of a query.
 */
public class OrderByExpression {
    private final SQLType<?> expression;
    private final boolean ascending;

    public OrderByExpression(SQLType<?> expression, boolean ascending) {
        this.expression = expression;
        this.ascending = ascending;
    }

    public void appendTo(SqlFragment fragment) {
        expression.appendTo(fragment);
        // The leading space keeps the keyword apart, so a column ord.total gives "ord.total DESC".
        fragment.append(ascending ? " ASC" : " DESC");
    }

    public SQLType<?> getExpression() {
        return expression;
    }
}
