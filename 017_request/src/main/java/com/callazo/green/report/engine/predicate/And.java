package com.callazo.green.report.engine.predicate;

import com.callazo.green.report.engine.EvaluationCost;
import com.callazo.green.report.engine.Predicate;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * All of its predicates hold (query element "and"); with none, it holds. The cheaper ones are
 * tested first and the test stops at the first that fails.
 */
public class And extends Predicate {
    private final List<Predicate> operands;

    public And(List<Predicate> operands) {
        this.operands = byCost(operands);
    }

    @Override
    public boolean evaluate() {
        for (Predicate operand : operands) {
            if (!operand.evaluate())
                return false;
        }
        return true;
    }

    @Override
    public EvaluationCost getCost() {
        return maxCost(operands);
    }

    @Override
    public void accept(Visitor visitor) {
        super.accept(visitor);
        for (Predicate operand : operands)
            operand.accept(visitor);
    }

    /** The predicates sorted cheapest first; predicates of one cost keep their order. */
    static List<Predicate> byCost(List<Predicate> predicates) {
        List<Predicate> sorted = new ArrayList<Predicate>(predicates);
        sorted.sort(Comparator.comparing(Predicate::getCost));
        return sorted;
    }

    static EvaluationCost maxCost(List<Predicate> predicates) {
        EvaluationCost max = EvaluationCost.LOW;
        for (Predicate predicate : predicates) {
            if (predicate.getCost().compareTo(max) > 0)
                max = predicate.getCost();
        }
        return max;
    }
}
