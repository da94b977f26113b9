/*
 * Holds the text of an "equals" element, for a field of either type.
 */
package com.callazo.green.report.engine.predicate;

import com.callazo.green.report.engine.EvaluationCost;
import com.callazo.green.report.engine.Field;
import com.callazo.green.report.engine.Predicate;

/**
 * A field's value equals a text (query element "equals").
 */
public class FieldEquals extends Predicate {
    private final Field field;
    private final String value;

    public FieldEquals(Field field, String value) {
        this.field = field;
        this.value = value;
    }

    public Field getField() {
        return field;
    }

    public String getValue() {
        return value;
    }

    @Override
    public boolean evaluate() {
        // The field decides equality: a plain field compares its output text, and a DateTimeField
        // parses the text and compares instants; a field without a value never matches.
        return field.matches(value);
    }

    @Override
    public EvaluationCost getCost() {
        return field.getCost();
    }
}
