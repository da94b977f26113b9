package com.callazo.green.toolscommon.utility.foundation;

import com.callazo.green.toolscommon.properties.foundation.BasicEditorFieldError;
import com.callazo.green.toolscommon.properties.foundation.EditorFieldError;

/**
 * Checks a name shown to the user: it is one line of text, and a required one is not blank.
 */
public class DisplayNameValidator {
    private final String fieldName;
    private final boolean isRequired;

    public DisplayNameValidator(String fieldName, boolean isRequired) {
        this.fieldName = fieldName;
        this.isRequired = isRequired;
    }

    /** @return the error, or null for a good name. */
    public EditorFieldError validate(String name) {
        if (name == null || name.trim().isEmpty()) {
            return isRequired ? new BasicEditorFieldError(fieldName + " must not be blank.") : null;
        }
        if (name.indexOf('\n') != -1 || name.indexOf('\r') != -1) {
            return new BasicEditorFieldError(fieldName + " must be one line.");
        }
        return null;
    }
}
