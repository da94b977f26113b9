package com.callazo.logicbuilder.foundation.displayedfields;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.choice.Choices;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.DisplayedFieldPiece;
import com.callazo.logicbuilder.foundation.interfaces.PropertyDisplayedFieldPieceInterface;
import com.callazo.logicbuilder.foundation.microblock.Microblock;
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
    /** The kind of change a property value set by the user is (handed to the Modifiable). */
    private static final int PROPERTY_CHANGE = 1;

    public String getValue() {
        return propertyDisplayedFieldEditor.getPropertyValue(propertyPath);
    }

    public DisplayedFieldError setValue(String value) {
        return propertyDisplayedFieldEditor.setPropertyValueFromUser(this, propertyInfo, propertyPath, value, PROPERTY_CHANGE);
    }

    public Choices getChoices() {
        return propertyInfo == null ? null : propertyInfo.getChoices();
    }

    public boolean hasChoices() {
        return getChoices() != null;
    }

    public Object getEditorHint() {
        return editorHint;
    }

    public DisplayedFieldEditor getDisplayedFieldEditor() {
        return propertyDisplayedFieldEditor;
    }

    public DisplayedFieldPiece getDisplayedFieldPiece() {
        return displayedFieldPiece;
    }

    public LanguageInfo getControlProgramLanguageInfo() {
        return propertyDisplayedFieldEditor.getValueSetIdentifier().getLanguageInfo();
    }

    /**
     * True when the value set shown is the default one, or holds no value of its own.
     */
    public boolean isDefaultValueSetValue() {
        return propertyDisplayedFieldEditor.getValueSetIdentifier().isDefault() || !isOverriddenInShownValueSet();
    }

    public boolean isDefaultValueSetOverridden() {
        return !propertyDisplayedFieldEditor.getValueSetIdentifier().isDefault() && isOverriddenInShownValueSet();
    }

    /**
     * Only the microblock edited knows its overrides; other things edited have none.
     */
    private boolean isOverriddenInShownValueSet() {
        Object edited = propertyDisplayedFieldEditor.getUserDisplayable();
        return edited instanceof Microblock && ((Microblock) edited).isOverridden(propertyPath, propertyDisplayedFieldEditor.getValueSetIdentifier());
    }

    /** True when the field's piece lets the user mark the property read-only for the controller. */
    public boolean isReadOnlyMarkable() {
        return displayedFieldPiece instanceof PropertyDisplayedFieldPieceInterface && ((PropertyDisplayedFieldPieceInterface) displayedFieldPiece).isReadOnlyMarkable();
    }

    /** True when the property is marked read-only for the controller's user. */
    public boolean isReadOnly() {
        return propertyDisplayedFieldEditor.hasReadOnlyProperty(propertyPath);
    }

    public void setReadOnly(boolean isReadOnly) {
        propertyDisplayedFieldEditor.setReadOnlyProperty(propertyPath, isReadOnly);
    }

    public boolean isValueSetOverridable() {
        return displayedFieldPiece instanceof PropertyDisplayedFieldPieceInterface && ((PropertyDisplayedFieldPieceInterface) displayedFieldPiece).isValueSetOverridable();
    }

    public void notificationOfDisplayedFieldChange() {
        if (displayedFieldUIInteraction != null) {
            displayedFieldUIInteraction.update();
        }
    }

    /**
     * The rule, then the editor's check against the rest of the program.
     */
    public DisplayedFieldError validate() {
        DisplayedFieldError error = validateFieldStandAlone();
        return error != null ? error : propertyDisplayedFieldEditor.validateGlobalProperty(propertyPath);
    }

    public char validate(char character) {
        return rule.validateCharacter(character);
    }

    /**
     * Checks the property's current value by the field's rule.
     */
    public DisplayedFieldError validateFieldStandAlone() {
        return validate(propertyDisplayedFieldEditor.getPropertyValue(propertyPath), editorType);
    }

    public DisplayedFieldError validate(String potentialValue, EditorType errorFormatEditorType) {
        return rule.validate(potentialValue, errorFormatEditorType);
    }
}
