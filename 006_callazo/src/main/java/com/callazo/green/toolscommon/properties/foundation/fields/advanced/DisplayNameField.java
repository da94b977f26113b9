package com.callazo.green.toolscommon.properties.foundation.fields.advanced;

import com.callazo.green.toolscommon.properties.foundation.BasicPropertiesEditor;
import com.callazo.green.toolscommon.properties.foundation.EditorFieldError;
import com.callazo.green.toolscommon.utility.foundation.DisplayNameValidator;

/**
 * A field holding a name shown to the user, checked by the validator the subclass makes.
 */
public abstract class DisplayNameField {
    private final String fieldName;
    private boolean isEnabled;
    private String value = "";
    private BasicPropertiesEditor owner;
    private DisplayNameValidator validator;

    protected DisplayNameField(String fieldName, boolean isEnabled) {
        this.fieldName = fieldName;
        this.isEnabled = isEnabled;
    }

    /** @return the validator values set by the user are checked with. */
    protected abstract DisplayNameValidator createDisplayNameValidator();

    public String getFieldName() {
        return fieldName;
    }

    /** Gives the field its first value, unchecked, and the editor it belongs to. */
    public void initialize(String value, BasicPropertiesEditor owner) {
        this.owner = owner;
        this.value = value == null ? "" : value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Sets a value from the user: a value the validator refuses is not taken.
     * @return the validator's error, or null
     */
    public EditorFieldError setValue(String newValue) {
        return setValueInternal(newValue, true);
    }

    /**
     * @param validate false to take the value as it is (one that came from the program itself)
     */
    protected EditorFieldError setValueInternal(String newValue, boolean validate) {
        if (validate) {
            if (validator == null)
                validator = createDisplayNameValidator();
            EditorFieldError error = validator.validate(newValue);
            if (error != null)
                return error;
        }
        value = newValue == null ? "" : newValue;
        return null;
    }

    public boolean isEnabled() {
        return isEnabled;
    }

    public void setEnabled(boolean isEnabled) {
        this.isEnabled = isEnabled;
    }
}
