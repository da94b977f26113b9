package com.callazo.green.core.data;

/**
 * A node cannot be made because its parent has a child of that name already.
 */
public class CoreNodeAlreadyExistsException extends CoreDatabaseException {
    public CoreNodeAlreadyExistsException(String message) {
        super(message);
    }
}
