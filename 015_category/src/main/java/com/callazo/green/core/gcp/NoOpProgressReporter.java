package com.callazo.green.core.gcp;

import com.callazo.green.core.field.ProgressReporter;

/**
 * A progress reporter that shows nothing, for device operations nobody watches.
 */
public class NoOpProgressReporter implements ProgressReporter {
    @Override
    public void addOperations(int operations) {
    }

    @Override
    public void beginOperation(String operation) {
    }

    @Override
    public void operationComplete() {
    }

    @Override
    public void setTotalSteps(int totalSteps) {
    }

    @Override
    public void updateSteps(int updateCount) {
    }
}
