/*
 * Wraps a query's ResultSet together with the list of selected expressions, so a value is read by
 * naming its column rather than a position. Each typed get looks the column up in that list and
 * lets the column read its own value, and JDBC errors become DatabaseException. As with any
 * ResultSet, next() must return true before the first get.
 */
package com.callazo.green.addonsupport.xdatabase;

import com.callazo.green.addonsupport.xdatabase.column.BlobColumn;
import com.callazo.green.addonsupport.xdatabase.column.BoolColumn;
import com.callazo.green.addonsupport.xdatabase.column.LongColumn;
import com.callazo.green.addonsupport.xdatabase.column.ShortColumn;
import com.callazo.green.addonsupport.xdatabase.column.StringColumn;
import com.callazo.green.addonsupport.xdatabase.dsl.Column;
import com.callazo.green.addonsupport.xdatabase.type.SQLType;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

/**
 * The rows of a query, read one at a time with next(); values are read by the selected column.
 */
public class Result {
    private final ResultSet resultSet;
    private final List<SQLType<?>> selected;

    Result(ResultSet resultSet, List<SQLType<?>> selected) {
        this.resultSet = resultSet;
        this.selected = selected;
    }

    public boolean next() throws DatabaseException {
        try {
            return resultSet.next();
        } catch (SQLException e) {
            throw new DatabaseException("Cannot read the next row", e);
        }
    }

    private Object read(Column column) throws DatabaseException {
        // The position comes from the selection list: with [a.id, a.name] selected, reading a.name
        // finds index 1 and reads JDBC column 2.
        int index = selected.indexOf(column);
        // A column missing from the SELECT fails here rather than reading whatever sits at some
        // other position.
        if (index < 0)
            throw new DatabaseException("Column " + column + " was not selected");
        try {
            return column.read(resultSet, index + 1);
        } catch (SQLException e) {
            throw new DatabaseException("Cannot read column " + column, e);
        }
    }

    public Long get(LongColumn column) throws DatabaseException {
        // The cast matches the type that LongColumn.read returns; the other getters follow the
        // same pattern for their column classes.
        return (Long) read(column);
    }

    public Short get(ShortColumn column) throws DatabaseException {
        return (Short) read(column);
    }

    public String get(StringColumn column) throws DatabaseException {
        return (String) read(column);
    }

    public Boolean get(BoolColumn column) throws DatabaseException {
        return (Boolean) read(column);
    }

    public byte[] get(BlobColumn column) throws DatabaseException {
        return (byte[]) read(column);
    }
}
