package com.callazo.logicbuilder.foundation.displayedfields;

import com.callazo.logicbuilder.foundation.displayedfields.pieces.DisplayedFieldPiece;
import com.callazo.logicbuilder.foundation.interfaces.Path;
import com.callazo.logicbuilder.foundation.interfaces.PropertyDisplayedFieldEditor;
import com.callazo.logicbuilder.foundation.interfaces.PropertyInfo;
import com.callazo.logicbuilder.foundation.validation.displayedfields.DisplayedFieldError;
import com.callazo.logicbuilder.foundation.validation.displayedfields.DisplayedFieldRule;

/**
 * A displayed field that shows one property of the microblock being edited.
 */
public class PropertyDisplayedField implements DisplayedField {
    protected final PropertyDisplayedFieldEditor propertyDisplayedFieldEditor;
    protected final PropertyInfo propertyInfo;
    protected final Path propertyPath;
    protected final EditorType editorType;
    protected final Object editorHint;
    protected final DisplayedFieldPiece displayedFieldPiece;
    protected final DisplayedFieldRule rule;
    protected DisplayedFieldUIInteraction displayedFieldUIInteraction;

    public PropertyDisplayedField(PropertyDisplayedFieldEditor propertyDisplayedFieldEditor, PropertyInfo propertyInfo, Path propertyPath,
                                  EditorType editorType, Object editorHint, DisplayedFieldPiece displayedFieldPiece, DisplayedFieldRule rule) {
        this.propertyDisplayedFieldEditor = propertyDisplayedFieldEditor;
        this.propertyInfo = propertyInfo;
        this.propertyPath = propertyPath;
        this.editorType = editorType;
        this.editorHint = editorHint;
        this.displayedFieldPiece = displayedFieldPiece;
        this.rule = rule;
    }

    public void setDisplayedFieldUIInteraction(DisplayedFieldUIInteraction displayedFieldUIInteraction) {
        this.displayedFieldUIInteraction = displayedFieldUIInteraction;
    }

    public Path getPropertyPath() {
        return propertyPath;
    }

    public EditorType getEditorType() {
        return editorType;
    }

    /**
     * Checks a value the user may enter against the field's rule.
     *
     * @return the error, or null when the value is acceptable.
     */
    public DisplayedFieldError validate(String potentialValue, EditorType errorFormatEditorType) {
        return rule.validate(potentialValue, errorFormatEditorType);
    }
}
