/*
 * Builds conditions as trees of anonymous SQLBool nodes: comparisons with a parameter, comparisons
 * of two expressions, postfix tests, and AND, OR and NOT over other conditions. Each node renders
 * its operands left to right, so parameters land in the fragment in the order of their '?' marks.
 * Each node also reports the columns of all its operands. allOf folds a list into one left-nested
 * AND.
 */
package com.callazo.green.addonsupport.xdatabase.type;

import com.callazo.green.addonsupport.xdatabase.dsl.Column;
import com.callazo.green.addonsupport.xdatabase.dsl.SqlFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * A condition (an SQL boolean expression). A boolean column is one too.
 */
public abstract class SQLBool extends SQLType<Boolean> {

    public SQLBool and(SQLBool other) {
        return combine(this, " AND ", other);
    }

    public SQLBool or(SQLBool other) {
        return combine(this, " OR ", other);
    }

    public SQLBool not() {
        final SQLBool operand = this;
        return new SQLBool() {
            public void appendTo(SqlFragment fragment) {
                // The parentheses make NOT cover the whole operand, as in NOT ((x = ? OR y = ?)).
                fragment.append("NOT (");
                operand.appendTo(fragment);
                fragment.append(")");
            }

            public void collectColumns(List<Column> columns) {
                operand.collectColumns(columns);
            }
        };
    }

    static SQLBool compare(final SQLType<?> left, final String operator, final Object value) {
        return new SQLBool() {
            public void appendTo(SqlFragment fragment) {
                left.appendTo(fragment);
                // The '?' and its value are added in one step, keeping text and parameter order
                // aligned.
                fragment.append(" " + operator + " ?");
                fragment.addParameter(value);
            }

            public void collectColumns(List<Column> columns) {
                left.collectColumns(columns);
            }
        };
    }

    static SQLBool compareExpressions(final SQLType<?> left, final String operator, final SQLType<?> right) {
        return new SQLBool() {
            public void appendTo(SqlFragment fragment) {
                left.appendTo(fragment);
                // No parameter is added here, because the right side renders itself, as in a.id =
                // b.id.
                fragment.append(" " + operator + " ");
                right.appendTo(fragment);
            }

            public void collectColumns(List<Column> columns) {
                left.collectColumns(columns);
                right.collectColumns(columns);
            }
        };
    }

    static SQLBool postfix(final SQLType<?> operand, final String text) {
        return new SQLBool() {
            public void appendTo(SqlFragment fragment) {
                operand.appendTo(fragment);
                // The text carries its own leading space, as in " IS NULL".
                fragment.append(text);
            }

            public void collectColumns(List<Column> columns) {
                operand.collectColumns(columns);
            }
        };
    }

    private static SQLBool combine(final SQLBool left, final String operator, final SQLBool right) {
        return new SQLBool() {
            public void appendTo(SqlFragment fragment) {
                // Every AND and OR is wrapped in parentheses, so a.and(b).or(c) renders ((a AND b)
                // OR c) and never depends on SQL precedence.
                fragment.append("(");
                left.appendTo(fragment);
                fragment.append(operator);
                right.appendTo(fragment);
                fragment.append(")");
            }

            public void collectColumns(List<Column> columns) {
                left.collectColumns(columns);
                right.collectColumns(columns);
            }
        };
    }

    /** All conditions joined by AND; null for none. */
    public static SQLBool allOf(List<SQLBool> conditions) {
        SQLBool result = null;
        // Iterates over a copy of the list. For [a, b, c] the result renders ((a AND b) AND c),
        // and an empty list gives null.
        for (SQLBool condition : new ArrayList<SQLBool>(conditions))
            result = result == null ? condition : result.and(condition);
        return result;
    }
}
