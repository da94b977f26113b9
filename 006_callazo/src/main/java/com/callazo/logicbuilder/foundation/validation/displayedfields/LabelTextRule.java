package com.callazo.logicbuilder.foundation.validation.displayedfields;

import com.callazo.logicbuilder.foundation.displayedfields.EditorType;

/**
 * The rule of a label's text: it may not be blank. Labels with the same text are joined, so the
 * text is kept exactly as typed.
 */
public class LabelTextRule implements DisplayedFieldRule {

    public boolean equals(DisplayedFieldRule otherRule) {
        return otherRule instanceof LabelTextRule;
    }

    public DisplayedFieldError validate(String value, EditorType errorFormatEditorType) {
        if (value == null || value.trim().isEmpty()) {
            return new CannotBeEmptyError();
        }
        return null;
    }

    public char validateCharacter(char character) {
        return character;
    }

    public String toString() {
        return "Label Text Rule";
    }
}
