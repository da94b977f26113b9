package com.callazo.logicbuilder.foundation.validation.displayedfields;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.displayedfields.EditorType;

import java.text.MessageFormat;

/**
 * Displayed Field Rule
 * <p/>
 * Represents a rule for a field to represent a 2's
 * complement integer value.
 *
 */
public class IntegerRule implements DisplayedFieldRule {
    /**
     * Defaults span all of int, so until a setter narrows them only parse failures reject a value.
     * The setters do not check that minimum stays at or below maximum; if it exceeds maximum,
     * every value is out of range.
     */
    private int minimum = Integer.MIN_VALUE;
    private int maximum = Integer.MAX_VALUE;

    /**
     * Set the maximum allowed value.
     * @param maximum the maximum allowed value.
     */
    public void setMaximum(int maximum) {
        this.maximum = maximum;
    }

    /**
     * Set the minimum allowed value.
     * @param minimum the minimum allowed value.
     */
    public void setMinimum(int minimum) {
        this.minimum = minimum;
    }

    /**
     * Determine if this rule is equal to another.
     *
     * @param otherRule the other rule.
     * @return true iff the two rules are equal.
     */
    public boolean equals(DisplayedFieldRule otherRule) {

        // The rules need to be the same type.
        if ( !(otherRule instanceof IntegerRule) ){
            return false;
        }

        // The rules need to have same range
        final IntegerRule otherIntegerRule = (IntegerRule) otherRule;
        return otherIntegerRule.minimum == minimum && otherIntegerRule.maximum == maximum;
    }

    /**
     * Validate the given value.
     *
     * @param value                 the field's value to validate.
     * @param errorFormatEditorType for display purposes.
     * @return a DisplayError or null if the value is acceptable.
     */
    public DisplayedFieldError validate(String value, EditorType errorFormatEditorType) {

    	// Null and whitespace-only input both give CannotBeEmptyError.
    	if(value == null || "".equals(value.trim())) {
    		return new CannotBeEmptyError();
    	}

        DisplayedFieldError error = null;
        // The filter allows '-' at any position, so "1-2" or a lone "-" get past this loop and are
        // caught by parseInt.
        for (int i = 0; i < value.length() && error == null; i++) {
            char c = value.charAt(i);
            if (validateCharacter(c) != c) {
                error = new IntegerError(value);
            }
        }

        // Any errors so far?
        if (error != null) {
            return error;
        }

        // Ensure the value can be parsed to a legal signed integer.
        int parsedValue;
        try {
            // This also fails for values beyond int, such as "2147483648", which are reported as
            // IntegerError rather than OutOfRangeError.
            parsedValue = Integer.parseInt(value);
        }
        catch (NumberFormatException exception) {
            return new IntegerError(value);
        }

        // Perform range check
        if (parsedValue < minimum || parsedValue > maximum) {
            // Bounds are inclusive: with minimum -10, "-10" passes and "-11" fails.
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

        // Character.isDigit also accepts non-ASCII Unicode digits, and parseInt reads them as
        // their digit values, so they pass validate too.
        if ("-".indexOf(character) == -1 && !Character.isDigit(character)) {
            return 0;
        }
        return character;
    }

    /**
     * Return a String that will help to debug
     * by knowing the content of an IntegerRule.
     * overloads standard java.lang.Object.toString method
     *
     * @return a String that contains the IntegerRule details (range might either be the default or a custom range).
     */
    public String toString() {
        // Suppose that if the range is set to Integer.MIN_VALUE and Integer.MAX_VALUE, this is default ( not customized)
        boolean _isDefaultRange = minimum == Integer.MIN_VALUE &&
                maximum == Integer.MAX_VALUE;

        // The default label needs both bounds at the int extremes; narrowing either one prints the
        // numeric range.
        return _isDefaultRange ?
                "Integer Rule ( default )" :
                "Integer Rule ( " + minimum + " - " + maximum + " )";
    }

    /**
     * IntegerError. instance of DisplayedFieldError
     */
    public class IntegerError implements DisplayedFieldError {

        private String value;

        /**
         * Default constructor.
         *
         * @param value the illegal integer value.
         */
        public IntegerError(String value) {
            this.value = value;
        }

        /**
         * Return a displayable message for the error.
         *
         * @param languageInfo the language info to use for the message.
         * @return a message to tell the user why the displayed field was invalid.
         */
        public String getMessage(LanguageInfo languageInfo) {
            // Same message key as ByteRule; the value fills argument 0.
            String format = languageInfo.getText("0_is_not_a_valid_integer");
            String[] arguments = new String[]{value};
            return MessageFormat.format(format, arguments);
        }
    }
}
