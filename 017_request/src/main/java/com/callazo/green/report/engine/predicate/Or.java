package com.callazo.green.report.engine.predicate;

import com.callazo.green.report.engine.EvaluationCost;
import com.callazo.green.report.engine.Predicate;

import java.util.List;

/**
 * At least one of its predicates holds (query element "or"); with none, it fails. The cheaper ones
 * are tested first and the test stops at the first that holds.
 */
public class Or extends Predicate {
    private final List<Predicate> operands;

    public Or(List<Predicate> operands) {
        this.operands = And.byCost(operands);
    }

    @Override
    public boolean evaluate() {
        for (Predicate operand : operands) {
            if (operand.evaluate())
                return true;
        }
        return false;
    }

    @Override
    public EvaluationCost getCost() {
        return And.maxCost(operands);
    }

    @Override
    public void accept(Visitor visitor) {
        super.accept(visitor);
        for (Predicate operand : operands)
            operand.accept(visitor);
    }
}
