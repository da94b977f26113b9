package com.callazo.logicbuilder.foundation.validation.displayedfields;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.displayedfields.EditorType;

import java.text.MessageFormat;

/**
 * Displayed Field Rule
 * <p/>
 * Represents a rule for a field to represent a 2's
 * complement byte value.
 *
 *
 */
public class ByteRule implements DisplayedFieldRule{
    /**
     * Defaults cover 0 to 255. While minimum stays at zero or above, validateCharacter admits
     * digits only; setting it below zero is what lets a minus sign through.
     */
    private int minimum = 0;
    private int maximum = 255;

    /**
     * Set the minimum allowed value.
     * @param minimum the minimum allowed value.
     */
    public void setMinimum(int minimum){
        this.minimum = minimum;
    }

   /**
    * Set the maximum allowed value.
    * @param maximum the maximum allowed value.
    */
   public void setMaximum(int maximum){
        this.maximum = maximum;
    }


    /**
     * Determine if this rule is equal to another.
     *
     * @param otherRule the other rule.
     * @return true iff the two rules are equal.
     */
    public boolean equals(DisplayedFieldRule otherRule) {

        // The rules need to be the same type.
        if (!(otherRule instanceof ByteRule)){
            return false;
        }

        // The rules need to have same range
        final ByteRule otherByteRule = (ByteRule) otherRule;

        // Rules match on range alone. This takes a DisplayedFieldRule, so it overloads
        // Object.equals(Object) rather than overriding it.
        return otherByteRule.minimum == minimum && otherByteRule.maximum == maximum;
    }

    /**
     * Validate the given value.
     *
     * @param value	             the field's value to validate.
     * @param errorFormatEditorType display purpose to convert input to String. NONE is accepted.
     * @return a DisplayError or null if the value is acceptable.
     */
    public DisplayedFieldError validate(String value, EditorType errorFormatEditorType) {

        // We cannot accept a value of ""
        if (value.trim().equals("")){
            // Whitespace-only input counts as empty. Trimming is used only for this test, so " 5"
            // later fails the character check on the space.
            return new CannotBeEmptyError();
        }

        DisplayedFieldError error = null;
        // Stops at the first character that validateCharacter would reject or replace.
        for (int i = 0; i < value.length() && error == null ; i++) {
            char character = value.charAt(i);
            if (validateCharacter(character) != character){
                error = new ByteError(value);
            }
        }

        // Any errors so far?
        if (error != null){
            return error;
        }

        // Ensure the value can be parsed to a legal byte integer.
        int parsedValue = 0;
        try {
            // When a sign is allowed, the character filter still passes strings such as "--1" or
            // "1-". parseInt rejects those and anything beyond int range, and they are reported as
            // ByteError rather than out of range.
            parsedValue = Integer.parseInt(value);
        }
        catch (NumberFormatException exception){
            return new ByteError(value);
        }

        // Perform range check
        if (parsedValue < minimum || parsedValue > maximum){
            // Both bounds are inclusive: with the defaults, "255" passes and "256" fails here.
            return new OutOfRangeError(minimum, maximum, value);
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

        // With a non-negative minimum only digits pass, so "-" is refused keystroke by keystroke
        // as well as in validate.
        if (minimum >=0){
            if (Character.isDigit(character)){
                return character;
            }
            else{
                return 0;
            }
        }

        // Signed integer we will accept -
        if ("-".indexOf(character) == -1 && !Character.isDigit(character)){
            // In the signed case "-" is accepted at any position; its placement is left to
            // parseInt.
            return 0;
        }
        return character;
    }

    /**
     * ByteError. instance of DisplayedFieldError
     */
    public class  ByteError implements DisplayedFieldError{

        private String value;

        /**
         * Default constructor.
         *
         * @param value the illegal byte value.
         */
        public ByteError(String value){
            this.value = value;
        }

        /**
         * Return a displayable message for the error.
         *
         * @param languageInfo the language info to use for the message.
         * @return a message to tell the user why the displayed field was invalid.
         */
        public String getMessage(LanguageInfo languageInfo) {
            // The offending text fills argument 0 of the localized format.
            String format = languageInfo.getText("0_is_not_a_valid_integer");
            String[] arguments = new String[]{value};
            return MessageFormat.format(format, arguments);
        }
    }
}
