package com.callazo.green.toolscommon.properties.foundation;

/**
 * An editor of a few properties, each held by a field initialized with this editor as its
 * owner. A disabled editor's fields may not be made editable.
 */
public abstract class BasicPropertiesEditor {
    private boolean isEnabled;

    protected BasicPropertiesEditor(boolean isEnabled) {
        this.isEnabled = isEnabled;
    }

    public boolean isEnabled() {
        return isEnabled;
    }

    /** Lets the user change the editor's fields or not. */
    public abstract void setEditable(boolean isEditable);
}
