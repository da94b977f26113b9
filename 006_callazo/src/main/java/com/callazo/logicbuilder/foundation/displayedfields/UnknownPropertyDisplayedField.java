package com.callazo.logicbuilder.foundation.displayedfields;

import com.callazo.logicbuilder.foundation.displayedfields.pieces.DisplayedFieldPiece;
import com.callazo.logicbuilder.foundation.interfaces.Path;
import com.callazo.logicbuilder.foundation.interfaces.PropertyDisplayedFieldEditor;

/**
 * Stands on a property page where a piece names a property the microblock does not have, so the
 * page still shows where the field would be.
 */
public class UnknownPropertyDisplayedField implements GroupedDisplayedField {
    private final PropertyDisplayedFieldEditor propertyDisplayedFieldEditor;
    private final Path propertyPath;
    private final EditorType editorType;
    private final Object editorHint;
    private final DisplayedFieldPiece displayedFieldPiece;
    private DisplayedFieldUIInteraction displayedFieldUIInteraction;

    public UnknownPropertyDisplayedField(PropertyDisplayedFieldEditor propertyDisplayedFieldEditor, Path propertyPath, EditorType editorType,
                                         Object editorHint, DisplayedFieldPiece displayedFieldPiece) {
        this.propertyDisplayedFieldEditor = propertyDisplayedFieldEditor;
        this.propertyPath = propertyPath;
        this.editorType = editorType;
        this.editorHint = editorHint;
        this.displayedFieldPiece = displayedFieldPiece;
    }

    public void setDisplayedFieldUIInteraction(DisplayedFieldUIInteraction displayedFieldUIInteraction) {
        this.displayedFieldUIInteraction = displayedFieldUIInteraction;
    }

    public Path getPropertyPath() {
        return propertyPath;
    }

    public String toString() {
        return "Unknown property " + propertyPath;
    }
}
