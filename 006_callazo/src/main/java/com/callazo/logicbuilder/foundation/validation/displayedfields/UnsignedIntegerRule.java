package com.callazo.logicbuilder.foundation.validation.displayedfields;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.TimeUtility;
import com.callazo.logicbuilder.foundation.displayedfields.EditorType;

import java.text.MessageFormat;

/**
 * Displayed Field Rule
 * <p/>
 * Represents a rule for a field to represent an unsigned
 * integer value.
 *
 */
public class UnsignedIntegerRule implements DisplayedFieldRule {
    /**
     * Defaults span 0 to Integer.MAX_VALUE; values above int range cannot be expressed by this
     * rule.
     */
    private int minimum = 0;
    private int maximum = Integer.MAX_VALUE;

    /**
     * Set the maximum allowed value.
     *
     * @param maximum the maximum allowed value.
     */
    public void setMaximum(int maximum) {
        // Unlike setMinimum, there is no check here: a negative maximum makes every value fail,
        // since parsed values are never below zero.
        this.maximum = maximum;
    }

    /**
     * Set the minimum allowed value.
     * As we support only unsigned integers,
     * then we will ignore any provided value less than 0
     * (that is we will accept only minimum values between 0 to MAX_VALUE)
     *
     * @param minimum the minimum allowed value.
     */
    public void setMinimum(int minimum) {
        if(minimum < 0){
            // A negative minimum is ignored and the previous minimum is kept, not reset to 0.
            return;
        }
        this.minimum = minimum;
    }

    /**
     * Determine if this rule is equal to another.
     *
     * @param otherRule the other rule.
     * @return true iff the two rules are equal.
     */
    @Override
    public boolean equals(DisplayedFieldRule otherRule) {

        // The rules need to be the same type.
        if ( !(otherRule instanceof UnsignedIntegerRule) ){
            return false;
        }

        // The rules need to have same range
        final UnsignedIntegerRule otherUnsignedIntegerRule = (UnsignedIntegerRule) otherRule;

        return otherUnsignedIntegerRule.minimum == minimum && otherUnsignedIntegerRule.maximum == maximum;
    }

    /**
     * Validate the given value.
     *
     * @param value	         the field's value to validate.
     * @param errorFormatEditorType For display String format purposes.
     * @return a DisplayError or null if the value is acceptable.
     */
    @Override
	public DisplayedFieldError validate(String value, EditorType errorFormatEditorType) {

    	if ("".equals(value.trim())) {
    		// Whitespace-only input counts as empty.
    		return new CannotBeEmptyError();
    	}

        DisplayedFieldError error = null;
        // Digits only, so "-5" is a character error and never reaches the range check.
        for (int i = 0; i < value.length() && error == null ; i++) {

            char character = value.charAt(i);
            if (validateCharacter(character) != character){
                error = new UnsignedIntegerError(value);
            }
        }

        // Any errors so far?
        if (error != null){
            return error;
        }

        // Ensure the value can be parsed to a legal signed integer.
        int parsedValue;
        try {
            // Only digits remain, so this fails only above 2147483647, and that case is reported
            // as UnsignedIntegerError.
            parsedValue = Integer.parseInt(value);
        }
        catch (NumberFormatException exception){
            return new UnsignedIntegerError(value);
        }

        // Perform range check
        if (parsedValue < minimum || parsedValue > maximum ){
            // Range errors are formatted to suit the editor type that displays the field.
            return createOutOfRangeError(minimum, maximum, value, errorFormatEditorType);
        }
        return null;
    }

    /**
     * This parses value again, so it relies on validate having already parsed it successfully.
     */
    private DisplayedFieldError createOutOfRangeError(int min, int max, String value, EditorType editorType){
        // Durations are shown as hours/minutes/seconds; trend values are in hundredths of a second
        if (editorType == EditorType.DURATION_HMS) {
            // DURATION_HMS values are seconds. Bounds and value go through the same conversion, so
            // the message reads consistently.
            String strMin = TimeUtility.convertSecondsToDuration( min, true);
            String strMax = TimeUtility.convertSecondsToDuration( max, true);
            String strCurrent = TimeUtility.convertSecondsToDuration(Integer.parseInt(value), true);
            return  new OutOfRangeError(strMin, strMax, strCurrent);
        }
        if (editorType == EditorType.TREND) {
            // Integer division by 100 truncates: 12345 hundredths shows as 123 seconds, and 199
            // shows the same as 100.
            String strMin = TimeUtility.convertSecondsToDuration( min /100 , true);
            String strMax = TimeUtility.convertSecondsToDuration( max /100 , true);
            String strCurrent = TimeUtility.convertSecondsToDuration( Integer.parseInt(value) /100 , true);
            return  new OutOfRangeError(strMin, strMax, strCurrent);
        }
        // Other editor types show the raw numbers.
        return new OutOfRangeError(min, max, value);
    }

    /**
     * Validate the given character.
     *
     * @param character the character to validate.
     * @return the new character input.  This should be thrown away if the method returns 0 (null char).
     *         validateCharacter() can change the character to a different one if desired.
     */
    @Override
	public char validateCharacter(char character) {

        if (Character.isDigit(character)){
            return character;
        }
        return 0;
    }

    /**
     * Return a String that will help to debug
     * by knowing the content of an UnsignedIntegerRule.
     * overloads standard java.lang.Object.toString method
     *
     * @return a String that contains the UnsignedIntegerRule details (range might either default or a custom range).
     */
    @Override
	public String toString(){
        // Suppose that if the range is set to 0 and Integer.MAX_VALUE, this is default ( not customized)
        boolean _isDefaultRange =    minimum == 0 &&
                                    maximum == Integer.MAX_VALUE;

        // The default label appears only while the bounds sit at 0 and Integer.MAX_VALUE.
        return _isDefaultRange ?
                      "Unsigned Integer Rule ( default )" :
                      "Unsigned Integer Rule ( " + minimum + " - " +maximum+ " )";
    }


    /**
     * UnsignedIntegerError. instance of DisplayedFieldError
     */
    public class UnsignedIntegerError implements DisplayedFieldError{

        private String value;

        /**
         * Default constructor.
         *
         * @param value the illegal unsigned integer value.
         */
        public UnsignedIntegerError(String value) {
            this.value = value;
        }

        /**
         * Return a displayable message for the error.
         *
         * @param languageInfo the language info to use for the message.
         * @return a message to tell the user why the displayed field was invalid.
         */
        @Override
        public String getMessage(LanguageInfo languageInfo) {
            // The value fills argument 0 of the localized unsigned-integer message.
            String format = languageInfo.getText("0_is_not_a_valid_unsigned_in");
            String[] arguments = new String[]{value};
            return MessageFormat.format(format, arguments);
        }
    }
}
