/*
 * Accumulates SQL text and the values for its placeholders. Each expression that appends a '?'
 * adds its value in the same call, so the list's order matches the text.
 */
package com.callazo.green.addonsupport.xdatabase.dsl;

import java.util.ArrayList;
import java.util.List;

/**
 * SQL text being built, with the values for its '?' placeholders in order.
 */
public class SqlFragment {
    private final StringBuilder sql = new StringBuilder();
    private final List<Object> parameters = new ArrayList<Object>();

    public SqlFragment append(String text) {
        sql.append(text);
        return this;
    }

    public void addParameter(Object value) {
        parameters.add(value);
    }

    public String getSql() {
        return sql.toString();
    }

    public List<Object> getParameters() {
        // Returns the live list, not a copy.
        return parameters;
    }

    public String toString() {
        return sql + " " + parameters;
    }
}
