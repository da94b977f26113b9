package com.callazo.green.addonsupport.web;

import com.callazo.green.addonsupport.access.Operator;

/**
 * The user an add-on works for: the operator of a user session, as add-ons see operators.
 */
public class UserContext {
    private final Operator operator;

    UserContext(Operator operator) {
        this.operator = operator;
    }

    public Operator getOperator() {
        return operator;
    }
}
