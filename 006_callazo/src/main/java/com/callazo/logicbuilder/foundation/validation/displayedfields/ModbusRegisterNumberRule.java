package com.callazo.logicbuilder.foundation.validation.displayedfields;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.displayedfields.EditorType;

/**
 * Rule for modbus register number fields.  The register number is a short (2 bytes) unsigned value.
 */
public class ModbusRegisterNumberRule implements DisplayedFieldRule {

    /**
     * Determine if this rule is equal to another.
     * @param otherRule the other rule.
     * @return true iff the two rules are equal.
     */
    public boolean equals(DisplayedFieldRule otherRule){
        // The rule has no configurable state, so any two instances are equal.
        return  (otherRule instanceof ModbusRegisterNumberRule);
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
        // Digits only: signs, spaces and decimal points all yield InvalidCharacterError.
        for (int i = 0; i < value.length() && validCharacters; i++) {
            char character = value.charAt(i);
            validCharacters = (validateCharacter(character) == character);
         }

        if (!validCharacters){
            return new InvalidCharacterError(value);
        }

        int intValue;
        try {
            // With only digits left, parsing fails only above int range, as with "99999999999".
            // That case is reported as out of range, not as invalid.
            intValue = Integer.valueOf(value);
        }
        catch (NumberFormatException e){
            return new OutOfRangeError(value);
        }

        // The range 1 to 65535 is inclusive, so 0 is rejected. Leading zeros are allowed: "00042"
        // parses to 42.
        if( (intValue >= 1) && (intValue <= 65535) ){
            return null;
        }
        else {
            return new OutOfRangeError(value);
        }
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
            // Fixed English text; languageInfo is not consulted.
            return value +" contains invalid characters. Object IDs can only contain numbers.";
        }
    }

    private class OutOfRangeError implements DisplayedFieldError {
        /**
         * This private nested OutOfRangeError shadows the package-level one inside this rule,
         * which is why the one-argument constructor resolves here.
         */
        public String value;

        public OutOfRangeError(String value){
            this.value = value;
        }
        /**
         * Return a displayable message for the error.
         *
         * @param languageInfo the language info to use for the message.
         * @return a message to tell the user why the displayed field was invalid.
         */
        public String getMessage(LanguageInfo languageInfo) {
            // The bounds are literals; keep them in step with the check in validate.
            return "The value '"+value+"' is out of range. It must be a value between " + 1 +" and "+65535;
        }
    }
}
