package com.callazo.green.core.field;

/**
 * Told how a long field operation goes: operations begin and end, and each is made of steps.
 */
public interface ProgressReporter {
    void addOperations(int operations);

    void beginOperation(String operation);

    void operationComplete();

    void setTotalSteps(int totalSteps);

    void updateSteps(int updateCount);
}
