package com.callazo.green.common.ui;

/**
 * The window a long task runs for: it takes no input (and shows it is busy) while blocked.
 */
public interface BlockingParent {
    void block();

    void unblock();
}
