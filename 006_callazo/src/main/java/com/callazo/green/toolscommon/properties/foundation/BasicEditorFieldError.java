package com.callazo.green.toolscommon.properties.foundation;

/**
 * An editor error of a message and, where callers need it, its kind.
 */
public class BasicEditorFieldError implements EditorFieldError {
    private final String message;
    private final ErrorCode errorCode;

    public BasicEditorFieldError(String message) {
        this(message, null);
    }

    public BasicEditorFieldError(String message, ErrorCode errorCode) {
        this.message = message;
        this.errorCode = errorCode;
    }

    public String getMessage() {
        return message;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    public String toString() {
        return message;
    }
}
