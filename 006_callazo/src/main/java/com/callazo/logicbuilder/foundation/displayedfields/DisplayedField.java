package com.callazo.logicbuilder.foundation.displayedfields;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.choice.Choices;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.DisplayedFieldPiece;
import com.callazo.logicbuilder.foundation.validation.displayedfields.DisplayedFieldError;

/**
 * One field of a property page: a value shown to the user and the user interface piece that
 * shows it.
 */
public interface DisplayedField {

    /**
     * Gives the field the user interface piece that shows it.
     */
    void setDisplayedFieldUIInteraction(DisplayedFieldUIInteraction displayedFieldUIInteraction);

    /**
     * Checks the field's current value by the field's own rule alone (not against other fields or
     * the rest of the program).
     *
     * @return the error, or null when the value is legal
     */
    DisplayedFieldError validateFieldStandAlone();

    /**
     * Checks the field's current value, by its rule and against the rest of the program.
     *
     * @return the error, or null when the value is legal
     */
    DisplayedFieldError validate();

    /**
     * Checks a value before it is set.
     *
     * @param errorFormatEditorType how values are shown in an error message; may be null
     * @return the error, or null when the value would be legal
     */
    DisplayedFieldError validate(String potentialValue, EditorType errorFormatEditorType);

    /**
     * Checks one typed character.
     *
     * @return the character to use, or 0 when the character is refused
     */
    char validate(char character);

    /**
     * @return the field's current value as text.
     */
    String getValue();

    /**
     * Sets the field's value (as the user does).
     *
     * @return the error that refuses the value, or null when it was set
     */
    DisplayedFieldError setValue(String value);

    /**
     * @return the choices the value is picked from, or null for a value typed in.
     */
    Choices getChoices();

    boolean hasChoices();

    /**
     * @return a hint to the user interface piece (its meaning depends on the editor type), or null.
     */
    Object getEditorHint();

    EditorType getEditorType();

    DisplayedFieldEditor getDisplayedFieldEditor();

    DisplayedFieldPiece getDisplayedFieldPiece();

    /**
     * @return the language of the value set the field shows.
     */
    LanguageInfo getControlProgramLanguageInfo();

    /**
     * @return true when the value shown is the default value set's.
     */
    boolean isDefaultValueSetValue();

    /**
     * @return true when the value set shown holds a value of its own, overriding the default one.
     */
    boolean isDefaultValueSetOverridden();

    /**
     * @return true when value sets may hold values of their own for the field.
     */
    boolean isValueSetOverridable();

    /**
     * Tells the field its value was changed elsewhere, so it shows it again.
     */
    void notificationOfDisplayedFieldChange();

    /**
     * The user interface piece that shows a displayed field.
     */
    interface DisplayedFieldUIInteraction {

        /**
         * Shows the field's current value again.
         */
        void update();

        void setEditable(boolean editable);

        /**
         * @return the user interface object (for example a Swing component).
         */
        Object getActualUIObject();
    }
}
