package com.callazo.green.common.foundation.permissions;

/**
 * A permissions set or marker could not be read or is not available.
 */
public class PermissionsException extends Exception {
    public PermissionsException(String message) {
        super(message);
    }

    public PermissionsException(String message, Throwable cause) {
        super(message, cause);
    }
}
