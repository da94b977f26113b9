package com.callazo.green.core.data;

/**
 * A node cannot be changed because it is locked (another change of it is under way).
 */
public class CoreNodeLockedException extends CoreDatabaseException {
    public CoreNodeLockedException(String message) {
        super(message);
    }
}
