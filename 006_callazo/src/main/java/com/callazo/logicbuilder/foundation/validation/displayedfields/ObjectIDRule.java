package com.callazo.logicbuilder.foundation.validation.displayedfields;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.displayedfields.EditorType;

/**
 * Rule for object IDs.  The value of the field is limited to 7 digits
 * (0 - 9).
 *
 */
public class ObjectIDRule implements DisplayedFieldRule{

	/**
	 * The limit counts characters, not numeric value: the largest ID is 9999999, and leading zeros
	 * use up places.
	 */
	private static final int MAXIMUM_LENGTH = 7;

	/**
     * Determine if this rule is equal to another.
     * @param otherRule the other rule.
     * @return true iff the two rules are equal.
     */
    public boolean equals(DisplayedFieldRule otherRule){
        // The rule has no per-instance state, so equality is by type alone.
        return  (otherRule instanceof ObjectIDRule);
    }

    /**
     * Validate the given value.
     *
     * @param value        the value to validate.
     * @param errorFormatEditorType display purposes
     * @return a DisplayedFieldError or null if the value is acceptable.
     */
    public DisplayedFieldError validate(String value, EditorType errorFormatEditorType){

        if (value.trim().equals("")){
            // Whitespace-only input counts as empty.
            return new CannotBeEmptyError();
        }

        boolean validCharacters = true;
        for (int i = 0; i < value.length() && validCharacters; i++) {
            char character = value.charAt(i);
            validCharacters = (validateCharacter(character) == character);
         }

        if (!validCharacters){
            // Characters are checked before length, so "12a45678" reports invalid characters
            // rather than too long.
            return new InvalidCharacterError(value);
        }

        if( value.length() > MAXIMUM_LENGTH){
        	// No numeric parse happens, so "0" is accepted and "00000001" fails on its eight
        	// characters even though its value is 1.
        	return new TooLargeError(value);
        }

        return null;
    }

    /**
     * Validate the given character.
     *
     * @param character the character to validate.
     * @return the new character input.  This should be thrown away if the method returns 0 (null char).
     *         validateCharacter() can change the character to a different one if desired.
     */
    public char validateCharacter(char character) {
        if( Character.isDigit(character)){
            return character;
        }
        else{
            return 0;
        }
    }

    private class InvalidCharacterError implements DisplayedFieldError{

        private String value;

        public InvalidCharacterError(String value){
            this.value = value;
        }

        /**
         * Return a displayable message for the error.
         *
         * @param languageInfo the language info to use for the message.
         * @return a message to tell the user why the displayed field was invalid.
         */
        public String getMessage(LanguageInfo languageInfo) {
            return value +" contains invalid characters. Object IDs can only contain numbers.";
        }
    }

    private class TooLargeError implements DisplayedFieldError{
        public String value;

        public TooLargeError(String value){
            this.value = value;
        }
        /**
         * Return a displayable message for the error.
         *
         * @param languageInfo the language info to use for the message.
         * @return a message to tell the user why the displayed field was invalid.
         */
        public String getMessage(LanguageInfo languageInfo) {
            // Fixed English text built from MAXIMUM_LENGTH; languageInfo is unused.
            return value+" is too long. It can only contain "+ MAXIMUM_LENGTH + " digits.";
        }
    }

}
