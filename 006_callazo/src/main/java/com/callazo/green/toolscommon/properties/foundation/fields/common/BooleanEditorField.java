package com.callazo.green.toolscommon.properties.foundation.fields.common;

/**
 * A field of a properties editor holding a yes or no.
 */
public interface BooleanEditorField {

    boolean getValue();

    void setValue(boolean value);

    boolean isEnabled();

    void setEnabled(boolean isEnabled);
}
