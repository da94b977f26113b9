package com.callazo.green.addonsupport.web.auth;

import com.callazo.green.addonsupport.access.Operator;
import com.callazo.green.common.auth.IOperator;

import java.util.Collections;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * Lets the server see an add-on's operator (one not backed by a core operator) as its own.
 */
public class OperatorAdapter implements IOperator {
    /** The privilege set that holds every privilege (as the core's operator grant "*"). */
    public static final Set<String> ALL_PRIVILEGES = Collections.singleton("*");

    private final Operator operator;

    public OperatorAdapter(@NotNull Operator operator) {
        this.operator = operator;
    }

    public String getLoginName() {
        return operator.getLoginName();
    }

    public String getDisplayName() {
        return operator.getDisplayName();
    }

    @Override
    public String toString() {
        return operator.getDisplayName();
    }
}
