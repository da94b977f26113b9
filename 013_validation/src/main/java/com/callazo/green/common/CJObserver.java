package com.callazo.green.common;

/**
 * Is told when an observed value changes.
 */
public interface CJObserver {
    void cjObservableValueChanged(CJObservableValue observable);
}
