package com.callazo.green.common;

/**
 * Progress and cancel callbacks of a long operation (an autobuild, an import or a merge). The
 * operation announces its work with addSteps, reports each finished step with stepComplete and
 * calls endingOperation when done. It polls hasCancelled between steps and, when that answers true,
 * stops and confirms with operationHasBeenCanceled.
 */
public interface LongOperationInteractionInterface {
    void addSteps(int numberOfSteps);

    void stepComplete();

    void endingOperation();

    boolean hasCancelled();

    void operationHasBeenCanceled();
}
