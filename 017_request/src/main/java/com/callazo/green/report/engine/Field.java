package com.callazo.green.report.engine;

/**
 * A named value of a request's current row. A request sets its fields for each row it finds;
 * the where clause tests them and the row is output with the fields that have a value.
 */
public class Field {
    private final String name;
    private final EvaluationCost cost;
    private Object value;

    protected Field(String name, EvaluationCost cost) {
        this.name = name;
        this.cost = cost;
    }

    public String getName() {
        return name;
    }

    public EvaluationCost getCost() {
        return cost;
    }

    /** @param value the row's value, or null for none */
    public void setValue(Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }

    /** The value as output text; null when the field has no value. */
    public String getText() {
        return value == null ? null : value.toString();
    }

    /** Whether the field's value equals the text of a query. A field without value equals nothing. */
    public boolean matches(String text) {
        return value != null && getText().equals(text);
    }
}
