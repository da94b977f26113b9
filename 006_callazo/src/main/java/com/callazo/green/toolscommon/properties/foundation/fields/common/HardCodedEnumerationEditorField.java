package com.callazo.green.toolscommon.properties.foundation.fields.common;

import com.callazo.green.toolscommon.properties.foundation.BasicPropertiesEditor;

import java.util.Arrays;
import java.util.List;

/**
 * A field of a properties editor that holds one of a fixed set of values (an enum's).
 */
public class HardCodedEnumerationEditorField<T> {
    private final List<T> choices;
    private boolean isEnabled;
    private T currentChoice;
    private BasicPropertiesEditor owner;

    public HardCodedEnumerationEditorField(boolean isEnabled, T[] choices) {
        this.isEnabled = isEnabled;
        this.choices = Arrays.asList(choices.clone());
    }

    public void initializeFromInternalValue(T value, BasicPropertiesEditor owner) {
        this.owner = owner;
        setValueFromInternalValue(value);
    }

    /**
     * @throws IllegalArgumentException for a value that is not one of the choices
     */
    public void setValueFromInternalValue(T value) {
        if (!choices.contains(value))
            throw new IllegalArgumentException("not a choice: " + value);
        currentChoice = value;
    }

    public T getValueOfCurrentChoice() {
        return currentChoice;
    }

    public boolean isEnabled() {
        return isEnabled;
    }

    public void setEnabled(boolean isEnabled) {
        this.isEnabled = isEnabled;
    }
}
