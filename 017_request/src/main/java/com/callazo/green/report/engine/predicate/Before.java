/*
 * Holds the instant a "before" element gives; Request.parse builds it once per query, and evaluate
 * reads the field's value for each row.
 */
package com.callazo.green.report.engine.predicate;

import com.callazo.green.report.engine.DateTimeField;
import com.callazo.green.report.engine.EvaluationCost;
import com.callazo.green.report.engine.Predicate;

import java.util.Date;

/**
 * A date and time field lies strictly before a date (query element "before").
 */
public class Before extends Predicate {
    private final DateTimeField field;
    private final Date date;

    public Before(DateTimeField field, Date date) {
        this.field = field;
        this.date = date;
    }

    public DateTimeField getField() {
        return field;
    }

    public Date getDate() {
        return date;
    }

    @Override
    public boolean evaluate() {
        // A row whose field has no value fails, and so does an equal instant, since Date.before is
        // strict.
        return field.getDate() != null && field.getDate().before(date);
    }

    @Override
    public EvaluationCost getCost() {
        return field.getCost();
    }
}
