/*
 * Collects selected expressions, conditions, foreign-key joins and ordering, and renders them as
 * one SELECT with its parameters in a SqlFragment. The caller names no tables: toSql gathers them
 * from the columns each part uses and from the joins, in first-seen order, and lists them
 * comma-separated, so join conditions sit in WHERE beside the caller's conditions. Database's
 * Access runs the fragment and hands getSelected to Result, which reads values back by position.
 */
package com.callazo.green.addonsupport.xdatabase;

import com.callazo.green.addonsupport.xdatabase.dsl.Column;
import com.callazo.green.addonsupport.xdatabase.dsl.OrderByExpression;
import com.callazo.green.addonsupport.xdatabase.dsl.SqlFragment;
import com.callazo.green.addonsupport.xdatabase.type.SQLBool;
import com.callazo.green.addonsupport.xdatabase.type.SQLType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * A SELECT of some columns. The tables come from the columns used (selected, in conditions and in
 * joined foreign keys); joinUsing adds the join conditions of foreign keys.
 */
public class Query {
    private final List<SQLType<?>> selected;
    private final List<SQLBool> conditions = new ArrayList<SQLBool>();
    private final List<ForeignKey> joins = new ArrayList<ForeignKey>();
    private final List<OrderByExpression> order = new ArrayList<OrderByExpression>();

    Query(SQLType<?>[] selected) {
        // The list is fixed-size and backed by the caller's array; Result finds each column's
        // position in it.
        this.selected = Arrays.asList(selected);
    }

    /** Adds a condition; several are joined by AND. A null condition is ignored. */
    public Query where(SQLBool condition) {
        if (condition != null)
            conditions.add(condition);
        return this;
    }

    public Query joinUsing(ForeignKey... foreignKeys) {
        joins.addAll(Arrays.asList(foreignKeys));
        return this;
    }

    public Query orderBy(OrderByExpression... expressions) {
        order.addAll(Arrays.asList(expressions));
        return this;
    }

    List<SQLType<?>> getSelected() {
        return selected;
    }

    SqlFragment toSql() {
        // A LinkedHashSet drops repeats of a table used by several columns and keeps first-use
        // order, so the FROM list is stable.
        Set<TableSchema> tables = new LinkedHashSet<TableSchema>();
        List<Column> used = new ArrayList<Column>();
        for (SQLType<?> expression : selected)
            expression.collectColumns(used);
        for (SQLBool condition : conditions)
            condition.collectColumns(used);
        for (OrderByExpression expression : order)
            expression.getExpression().collectColumns(used);
        for (Column column : used)
            tables.add(column.getTable());
        List<SQLBool> all = new ArrayList<SQLBool>();
        for (ForeignKey key : joins) {
            tables.add(key.getTable());
            tables.add(key.getReferencedTable());
            // Columns pair by position: a key on (a, b) referencing (x, y) adds a = x and b = y.
            for (int i = 0; i < key.getColumns().length; i++)
                all.add(joinCondition(key.getColumns()[i], key.getReferencedColumns()[i]));
        }
        // Join conditions come first and the caller's follow, so their parameters enter the
        // fragment in that order.
        all.addAll(conditions);

        SqlFragment sql = new SqlFragment().append("SELECT ");
        for (int i = 0; i < selected.size(); i++) {
            if (i > 0)
                sql.append(", ");
            selected.get(i).appendTo(sql);
        }
        sql.append(" FROM ");
        int i = 0;
        for (TableSchema table : tables)
            sql.append(i++ > 0 ? ", " : "").append(table.getName());
        SQLBool where = SQLBool.allOf(all);
        // The null check leaves WHERE out when there are neither joins nor conditions.
        if (where != null) {
            sql.append(" WHERE ");
            where.appendTo(sql);
        }
        if (!order.isEmpty()) {
            sql.append(" ORDER BY ");
            for (int j = 0; j < order.size(); j++) {
                if (j > 0)
                    sql.append(", ");
                order.get(j).appendTo(sql);
            }
        }
        return sql;
    }

    @SuppressWarnings("unchecked")
    private static SQLBool joinCondition(Column column, Column referenced) {
        // The casts drop the value type so any two columns can be compared with eq.
        return ((SQLType<Object>) column).eq((SQLType<Object>) referenced);
    }

    public String toString() {
        return toSql().toString();
    }
}
