package com.callazo.green.report.engine;

/**
 * How costly a field is to evaluate. A where clause tests its cheaper parts first, so a costly
 * test is skipped when a cheap one already decides the row.
 */
public enum EvaluationCost {
    LOW,
    MEDIUM,
    HIGH
}
