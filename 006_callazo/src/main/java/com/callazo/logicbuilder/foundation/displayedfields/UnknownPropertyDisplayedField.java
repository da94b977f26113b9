/*
 * Stands in for a field whose property cannot be found, keeping the same getters as a property
 * field but holding no value. Every validation returns null, a set value is discarded, and there
 * are no choices or overrides. The field can later be pointed at a real path through
 * correctPropertyPath, which also updates a pathable piece. The editor is still used for the
 * program's language and returned as the field's editor.
 */
package com.callazo.logicbuilder.foundation.displayedfields;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.choice.Choices;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.DisplayedFieldPiece;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.PathableDisplayedFieldPiece;
import com.callazo.logicbuilder.foundation.interfaces.Path;
import com.callazo.logicbuilder.foundation.interfaces.PropertyDisplayedFieldEditor;
import com.callazo.logicbuilder.foundation.validation.displayedfields.DisplayedFieldError;

/**
 * Stands on a property page where a piece names a property the microblock does not have, so the
 * page still shows where the field would be.
 */
public class UnknownPropertyDisplayedField implements GroupedDisplayedField {
    private final PropertyDisplayedFieldEditor propertyDisplayedFieldEditor;
    /**
     * Not final, unlike the other fields, because correctPropertyPath replaces it after
     * construction.
     */
    private Path propertyPath;
    private final EditorType editorType;
    private final Object editorHint;
    private final DisplayedFieldPiece displayedFieldPiece;
    /**
     * Null until setDisplayedFieldUIInteraction is called, which is why
     * notificationOfDisplayedFieldChange checks for null.
     */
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

    /**
     * The property is not there, so there is no value to check.
     */
    public DisplayedFieldError validateFieldStandAlone() {
        // With no property there is nothing to check, so none of the validate methods ever reports
        // an error.
        return null;
    }

    public DisplayedFieldError validate() {
        return null;
    }

    public DisplayedFieldError validate(String potentialValue, EditorType errorFormatEditorType) {
        return null;
    }

    public char validate(char character) {
        // Every typed character is accepted as it is, since there is no rule to filter it.
        return character;
    }

    /**
     * @return null: the microblock has no such property.
     */
    public String getValue() {
        return null;
    }

    /**
     * There is no property to set, so the value is dropped.
     */
    public DisplayedFieldError setValue(String value) {
        return null;
    }

    public Choices getChoices() {
        // No PropertyInfo is held, so there is never a list of choices; hasChoices agrees by
        // returning false.
        return null;
    }

    public boolean hasChoices() {
        return false;
    }

    public Object getEditorHint() {
        return editorHint;
    }

    public EditorType getEditorType() {
        return editorType;
    }

    public DisplayedFieldEditor getDisplayedFieldEditor() {
        return propertyDisplayedFieldEditor;
    }

    public DisplayedFieldPiece getDisplayedFieldPiece() {
        return displayedFieldPiece;
    }

    public LanguageInfo getControlProgramLanguageInfo() {
        // This still asks the editor, so getValueSetIdentifier must return a value set here even
        // though the property is missing.
        return propertyDisplayedFieldEditor.getValueSetIdentifier().getLanguageInfo();
    }

    public boolean isDefaultValueSetValue() {
        // The field always reports the default value set, so it never looks overridden and never
        // offers overriding.
        return true;
    }

    public boolean isDefaultValueSetOverridden() {
        return false;
    }

    public boolean isValueSetOverridable() {
        return false;
    }

    public void notificationOfDisplayedFieldChange() {
        if (displayedFieldUIInteraction != null) {
            displayedFieldUIInteraction.update();
        }
    }

    public Path getPropertyPath() {
        return propertyPath;
    }

    /** Points the field, and the piece it was made from, at another property. */
    public void correctPropertyPath(Path path) {
        // The field's own path is replaced first; a piece that is not a
        // PathableDisplayedFieldPiece keeps its old path.
        propertyPath = path;
        if (displayedFieldPiece instanceof PathableDisplayedFieldPiece)
            ((PathableDisplayedFieldPiece) displayedFieldPiece).correctPropertyPath(path);
    }

    public String toString() {
        // Gives, for example, "Unknown property " followed by the path's own text.
        return "Unknown property " + propertyPath;
    }
}
