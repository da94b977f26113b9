/*
 * Models one building code: a description that starts as an empty string, flags for whether it is
 * selected and editable, and its section references in the order added. getReferences returns the
 * live list itself and iterator walks that same list, so an edit made through one is seen through
 * the other.
 */
package com.callazo.salamander.foundation.project;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A building code the project complies with, with its section references.
 */
public class BuildingCode {
    private String description = "";
    private boolean selected;
    private boolean editable;
    private final List<CodeReference> references = new ArrayList<CodeReference>();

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

    public void addReference(CodeReference reference) {
        references.add(reference);
    }

    public List<CodeReference> getReferences() {
        return references;
    }

    /** Iterates over the section references. */
    public Iterator<CodeReference> iterator() {
        return references.iterator();
    }
}
