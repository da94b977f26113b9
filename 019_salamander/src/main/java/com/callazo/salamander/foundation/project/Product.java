package com.callazo.salamander.foundation.project;

/**
 * One product of a products section of the specification; it can be selected and may carry a
 * text of its own.
 */
public class Product extends Instance {
    private String text;
    private boolean isSelected;
    private boolean isEditable;
    private boolean hasText;

    public Product(String name, String referenceName, String text, boolean isSelected, boolean isEditable,
                   boolean hasText) {
        setDisplayName(name);
        setReferenceName(referenceName);
        this.text = text;
        this.isSelected = isSelected;
        this.isEditable = isEditable;
        this.hasText = hasText;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
    }

    public boolean isEditable() {
        return isEditable;
    }

    public boolean hasText() {
        return hasText;
    }
}
