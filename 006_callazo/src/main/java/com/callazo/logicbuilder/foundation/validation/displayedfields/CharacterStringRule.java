package com.callazo.logicbuilder.foundation.validation.displayedfields;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.displayedfields.EditorType;

/**
 * Displayed Field Rule
 * <p>
 * Represents a rule for a field to represent a character string with a maximum length.
 */
public class CharacterStringRule implements DisplayedFieldRule{
    /**
     * Fixed at construction. -1 disables the check, and any other value, 0 included, caps the
     * length.
     */
    private int maximumLength;

    /**
     * Default constructor.
     *  @param maximumLength the maximum length allowed, or -1 for no limit.
     */
    public CharacterStringRule(int maximumLength){
        this.maximumLength = maximumLength;
    }

    /**
     * Determine if this rule is equal to another.
     * @param otherRule the other rule.
     * @return true iff the two rules are equal.
     */
    public boolean equals(DisplayedFieldRule otherRule) {

        // The rules need to be the same type.
        if ( !(otherRule instanceof CharacterStringRule) ){
            return false;
        }

        // The rules need to have same range
        final CharacterStringRule otherStringRule = (CharacterStringRule) otherRule;
        // Only the limit is compared, so two unlimited rules are equal.
        return otherStringRule.maximumLength == maximumLength;
    }

    /**
     * Validate the given value.
     *
     * @param value        the value to validate.
     * @param errorFormatEditorType display purpose (to convert String into format output)
     * @return a DisplayError or null if the value is acceptable.
     */
    public DisplayedFieldError validate(String value, EditorType errorFormatEditorType) {

        // Perform range check.
        if (maximumLength != -1 && value != null && value.length() > maximumLength){
            // A null value and the -1 limit both skip the check. With a limit of 10, "hello world"
            // (11 characters) fails and the error records 11.
            return new TooLongDisplayedFieldError(value.length());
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
        // Every character is accepted unchanged; length is judged only on the whole value.
        return character;
    }

    /**
     * TooLongDisplayedFieldError instance of DisplayedFieldError
     */
    private class TooLongDisplayedFieldError implements DisplayedFieldError {

        /**
         * This is an inner, non-static class, so the message reads maximumLength from the
         * enclosing rule, which cannot change after construction.
         */
        int length;

        /**
         * Default constructor.
         *
         * @param length actual length.
         */
        private TooLongDisplayedFieldError(int length) {
            this.length = length;
        }

        /**
         * Return a displayable message for the error.
         *
         * @param languageInfo the language info to use for the message.
         * @return a message to tell the user why the displayed field was invalid.
         */
        public String getMessage(LanguageInfo languageInfo) {
            // Fixed English text; languageInfo is not consulted.
            return "Value too long. Maximum: "+ maximumLength +" Current length: "+length;
        }
    }

    /**
     * Return a String that will help to debug
     * by knowing the content of a CharacterStringRule.
     * overloads standard java.lang.Object.toString method
     *
     * @return a String that contains the CharacterStringRule details (the maximum length allowed).
     */
    public String toString(){
        return "Maximum Length: " + maximumLength;
    }
}
