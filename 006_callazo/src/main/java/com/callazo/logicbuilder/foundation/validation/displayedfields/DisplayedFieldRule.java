package com.callazo.logicbuilder.foundation.validation.displayedfields;

import com.callazo.logicbuilder.foundation.displayedfields.EditorType;

/**
 * A rule that the text of a displayed field must follow: checked as a whole value and keystroke
 * by keystroke.
 */
public interface DisplayedFieldRule {

    /**
     * Determine if this rule is equal to another.
     *
     * @param otherRule the other rule.
     * @return true iff the two rules are equal.
     */
    boolean equals(DisplayedFieldRule otherRule);

    /**
     * Validate the given value.
     *
     * @param value                 the field's value to validate.
     * @param errorFormatEditorType how values are shown in an error message; may be null.
     * @return a DisplayedFieldError or null if the value is acceptable.
     */
    DisplayedFieldError validate(String value, EditorType errorFormatEditorType);

    /**
     * Validate the given character.
     *
     * @param character the character to validate.
     * @return the character to use, or 0 (null char) when the character is refused.
     */
    char validateCharacter(char character);
}
