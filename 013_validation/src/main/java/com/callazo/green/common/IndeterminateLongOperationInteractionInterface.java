package com.callazo.green.common;

/**
 * Progress and cancel callbacks of a long operation whose amount of work is not known beforehand
 * (e.g. running a report query). The operation calls reportProgress as it goes and polls
 * hasCancelled; when that answers true it stops and confirms with operationHasBeenCanceled.
 */
public interface IndeterminateLongOperationInteractionInterface {
    void reportProgress();

    boolean hasCancelled();

    void operationHasBeenCanceled();
}
