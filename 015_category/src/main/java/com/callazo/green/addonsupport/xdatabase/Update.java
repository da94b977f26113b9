/*
 * Renders an UPDATE or a DELETE of one table into a SqlFragment that Database's Access runs as a
 * prepared statement. Set values and condition values become parameters, while table and column
 * names are written into the SQL text.
 */
package com.callazo.green.addonsupport.xdatabase;

import com.callazo.green.addonsupport.xdatabase.dsl.SetExpression;
import com.callazo.green.addonsupport.xdatabase.dsl.SqlFragment;
import com.callazo.green.addonsupport.xdatabase.type.SQLBool;

import java.util.ArrayList;
import java.util.List;

/**
 * An UPDATE of some columns of a table, or a DELETE from a table, limited by conditions. Without a
 * condition every row is affected.
 */
public class Update {
    private final TableSchema table;
    private final SetExpression[] sets;
    private final List<SQLBool> conditions = new ArrayList<SQLBool>();

    /**
     * A null sets array marks a DELETE; buildDelete passes one.
     */
    Update(TableSchema table, SetExpression[] sets) {
        this.table = table;
        this.sets = sets;
    }

    public Update where(SQLBool condition) {
        if (condition != null)
            conditions.add(condition);
        return this;
    }

    SqlFragment toSql() {
        SqlFragment sql = new SqlFragment();
        if (sets == null) {
            sql.append("DELETE FROM " + table.getName());
        } else {
            sql.append("UPDATE " + table.getName() + " SET ");
            for (int i = 0; i < sets.length; i++) {
                sql.append((i > 0 ? ", " : "") + sets[i].getColumn().getName() + " = ?");
                // Each value is added as a parameter right after its placeholder and before any
                // condition's, so they bind in SQL order: UPDATE t SET a = ?, b = ? WHERE ...
                // binds a, then b, then the conditions.
                sql.addParameter(sets[i].getValue());
            }
        }
        // Without conditions no WHERE is written, so the statement affects every row.
        SQLBool where = SQLBool.allOf(conditions);
        if (where != null) {
            sql.append(" WHERE ");
            where.appendTo(sql);
        }
        return sql;
    }

    public String toString() {
        return toSql().toString();
    }
}
