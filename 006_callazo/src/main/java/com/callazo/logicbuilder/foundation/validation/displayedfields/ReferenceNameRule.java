package com.callazo.logicbuilder.foundation.validation.displayedfields;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.displayedfields.EditorType;

/**
 * The rule of a microblock's reference name: it names the microblock in the compiled program,
 * so it must start with a letter and hold only letters, digits and underscores.
 */
public class ReferenceNameRule implements DisplayedFieldRule {

    public boolean equals(DisplayedFieldRule otherRule) {
        return otherRule instanceof ReferenceNameRule;
    }

    public DisplayedFieldError validate(String value, EditorType errorFormatEditorType) {
        if (value == null || value.trim().isEmpty()) {
            return new CannotBeEmptyError();
        }
        if (!isLetter(value.charAt(0))) {
            return new InvalidReferenceNameError(value);
        }
        for (int i = 1; i < value.length(); i++) {
            if (validateCharacter(value.charAt(i)) != value.charAt(i)) {
                return new InvalidReferenceNameError(value);
            }
        }
        return null;
    }

    /**
     * Letters, digits and underscores are kept; a space becomes an underscore; anything else is
     * refused.
     */
    public char validateCharacter(char character) {
        if (isLetter(character) || (character >= '0' && character <= '9') || character == '_') {
            return character;
        }
        if (character == ' ') {
            return '_';
        }
        return 0;
    }

    private static boolean isLetter(char character) {
        return (character >= 'a' && character <= 'z') || (character >= 'A' && character <= 'Z');
    }

    public String toString() {
        return "Reference Name Rule";
    }

    /**
     * A reference name that does not start with a letter or holds other characters than letters,
     * digits and underscores.
     */
    public static class InvalidReferenceNameError implements DisplayedFieldError {
        private final String referenceName;

        public InvalidReferenceNameError(String referenceName) {
            this.referenceName = referenceName;
        }

        public String getMessage(LanguageInfo languageInfo) {
            return languageInfo.getText("invalid-reference-name-0", new Object[] {referenceName});
        }
    }
}
