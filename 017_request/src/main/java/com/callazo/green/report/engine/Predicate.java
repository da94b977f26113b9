package com.callazo.green.report.engine;

/**
 * A test of a request's current row: a where clause is a tree of predicates.
 */
public abstract class Predicate {
    /** Sees each predicate of a where clause, the outer ones before the ones inside them. */
    public interface Visitor {
        void visit(Predicate pred);
    }

    /** Whether the current row passes. */
    public abstract boolean evaluate();

    /** The cost of the costliest field this predicate tests. */
    public abstract EvaluationCost getCost();

    /** Shows this predicate to the visitor, then the predicates inside it. */
    public void accept(Visitor visitor) {
        visitor.visit(this);
    }
}
