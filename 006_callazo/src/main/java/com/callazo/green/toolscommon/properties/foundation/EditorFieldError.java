package com.callazo.green.toolscommon.properties.foundation;

/**
 * An error a properties editor or one of its fields finds in the values it holds.
 */
public interface EditorFieldError {

    /** @return the message shown to the user. */
    String getMessage();

    /** @return the kind of error, or null where the message alone tells it. */
    ErrorCode getErrorCode();
}
