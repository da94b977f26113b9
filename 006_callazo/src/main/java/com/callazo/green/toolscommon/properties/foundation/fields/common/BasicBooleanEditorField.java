/*
 * Holds one yes or no value of a properties editor and whether the user may change it; initialize
 * gives the first value and the owning editor.
 */
package com.callazo.green.toolscommon.properties.foundation.fields.common;

import com.callazo.green.toolscommon.properties.foundation.BasicPropertiesEditor;

/**
 * A yes or no field of a properties editor.
 */
public class BasicBooleanEditorField implements BooleanEditorField {
    private boolean isEnabled;
    private boolean value;
    /**
     * The editor given by initialize; null until initialize is called.
     */
    private BasicPropertiesEditor owner;

    public BasicBooleanEditorField(boolean isEnabled) {
        this.isEnabled = isEnabled;
    }

    public void initialize(boolean value, BasicPropertiesEditor owner) {
        this.value = value;
        this.owner = owner;
    }

    public boolean getValue() {
        return value;
    }

    /**
     * Takes any value as it is, with no check of the enabled flag.
     */
    public void setValue(boolean value) {
        this.value = value;
    }

    public boolean isEnabled() {
        return isEnabled;
    }

    public void setEnabled(boolean isEnabled) {
        this.isEnabled = isEnabled;
    }
}
