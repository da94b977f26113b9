package com.callazo.logicbuilder.foundation.validation.displayedfields;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.displayedfields.EditorType;

/**
 * Displayed Field Rule
 * 
 * Point addresses in N2 networks must always be a single byte in length
 * (1 - 255).
 * 
 */
public class N2PointAddressRule implements DisplayedFieldRule{

    /**
     * Determine if this rule is equal to another.
     * @param otherRule the other rule.
     * @return true iff the two rules are equal.
     */
    public boolean equals(DisplayedFieldRule otherRule){
        // The rule is stateless, so equality is by type alone.
        return  (otherRule instanceof N2PointAddressRule);
    }

    /**
     * Validate the given value.
     *
     * @param value              the value to validate.
     * @param errorFormatEditorType    display purposes
     * @return a DisplayedFieldError or null if the value is acceptable.
     */
    public DisplayedFieldError validate(String value, EditorType errorFormatEditorType){

        if (value.trim().equals("")){
            // Whitespace-only input counts as empty.
            return new CannotBeEmptyError();
        }

        boolean validCharacters = true;
        // Digits only: a sign or a space stops the loop and gives InvalidCharacterError.
        for (int i = 0; i < value.length() && validCharacters; i++) {
            char character = value.charAt(i);
            validCharacters = (validateCharacter(character) == character);
         }

        if (!validCharacters){
            return new InvalidCharacterError(value);
        }

        int intValue;
        try {
            // Digit strings fail to parse only above int range, and that case is reported as out
            // of range.
            intValue = Integer.valueOf(value);
        }
        catch (NumberFormatException e){
            return new OutOfRangeError(value);
        }

        // The range 1 to 255 is inclusive: "0" and "256" fail, while "0255" parses to 255 and
        // passes.
        if( (intValue >= 1) && (intValue <= 255) ){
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
            return value +" contains invalid characters. Point addresses can only contain numbers.";
        }
    }

    private class OutOfRangeError implements DisplayedFieldError{
        /**
         * This class shadows the package-level OutOfRangeError, so validate builds this
         * single-argument form.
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
            // The 1 and 255 here are separate literals from the check in validate and must change
            // with it.
            return "The value '"+value+"' is out of range. It must be a value between " + 1 +" and "+255;
        }
    }

}
