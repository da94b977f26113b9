package com.callazo.green.core.ui.css.standards;

/**
 * A file a standards-mode update could not update.
 */
public class UpdateException extends Exception {
    public UpdateException(String message, Throwable cause) {
        super(message, cause);
    }
}
