/*
 * Holds one section reference of a building code: its description, starting as an empty string,
 * and flags for whether the user selected it and may edit it, all freely settable.
 */
package com.callazo.salamander.foundation.project;

/**
 * One section reference of a building code.
 */
public class CodeReference {
    private String description = "";
    private boolean selected;
    private boolean editable;

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isEditable() {
        return editable;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }
}
