package com.callazo.logicbuilder.foundation.validation.displayedfields;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.displayedfields.EditorType;

import java.text.MessageFormat;

/**
 * Displayed Field Rule
 * <p/>
 * Represents a rule for a field to represent a real value.
 */
public class RealRule implements DisplayedFieldRule {
    /**
     * -Float.MAX_VALUE is the most negative finite float, whereas Float.MIN_VALUE is the smallest
     * positive one. The defaults therefore span all finite floats.
     */
    private float minimum = -Float.MAX_VALUE;
    private float maximum = Float.MAX_VALUE;

    /**
     * Set the maximum allowed value.
     * @param maximum the maximum allowed value.
     */
    public void setMaximum(float maximum) {
        this.maximum = maximum;
    }

    /**
     * Set the minimum allowed value.
     * @param minimum the minimum allowed value.
     */
    public void setMinimum(float minimum) {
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
        if ( !(otherRule instanceof RealRule) ){
            return false;
        }

        // The rules need to have same range
        final RealRule otherRealRule = (RealRule) otherRule;
        // Exact float comparison. A NaN bound never equals anything, so such a rule is not equal
        // even to itself.
        return otherRealRule.minimum == minimum && otherRealRule.maximum == maximum;
    }

    /**
     * Validate the given value.
     *
     * @param value	                the field's value to validate.
     * @param errorFormatEditorType display purposes
     * @return a DisplayError or null if the value is acceptable.
     */
    public DisplayedFieldError validate(String value, EditorType errorFormatEditorType) {

    	if ("".equals(value.trim())) {
    		// Whitespace-only input counts as empty.
    		return new CannotBeEmptyError();
    	}

        DisplayedFieldError error = null;
        for (int i = 0; i < value.length() && error == null ; i++) {

            char character = value.charAt(i);
            if (validateCharacter(character) != character){
                error = new RealError(value);
            }
        }

        // Any errors so far?
        if (error != null){
            return error;
        }

        // Ensure the value can be parsed to a legal signed real.
        float parsedValue;
        try {
            // The filter leaves only digits, '-' and '.', so parseFloat here rejects forms like
            // "1.2.3", "." or "1-". Values too large for float parse to Infinity instead of
            // failing, and the range check below then rejects them.
            parsedValue = Float.parseFloat(value);
        }
        catch (NumberFormatException exception){
            return new RealError(value);
        }

        // Perform range check
        if (parsedValue < minimum || parsedValue > maximum ){
            // Bounds are inclusive and compared as floats: "16777217" parses to 16777216, so a
            // maximum of 16777216 accepts it.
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

        // Exponents, a leading '+', "NaN" and "Infinity" all contain other characters and are
        // refused here, even though parseFloat would accept them.
        if ("-.".indexOf(character) == -1 && !Character.isDigit(character)){
            return 0;
        }
        return character;
    }

    /**
     * Return a String that will help to debug
     * by knowing the content of an RealRule.
     * overloads standard java.lang.Object.toString method
     *
     * @return a String that contains the RealRule details (range might either default or a custom range).
     */
    public String toString(){
        // Suppose that if the range is set to -Float.MAX_VALUE and Float.MAX_VALUE, this is default ( not customized)
        boolean _isDefaultRange =    minimum == -Float.MAX_VALUE &&
                                    maximum == Float.MAX_VALUE;

        // The default label appears only when both bounds remain at the finite float extremes.
        return _isDefaultRange ?
                      "Real Rule ( default )" :
                      "Real Rule ( " + minimum + " - " +maximum+ " )";
    }


    /**
     * RealError. instance of DisplayedFieldError
     */
    public class RealError implements DisplayedFieldError{

        private String value;

        /**
         * Default constructor.
         *
         * @param value the illegal real value.
         */
        public RealError(String value) {
            this.value = value;
        }

        /**
         * Return a displayable message for the error.
         *
         * @param languageInfo the language info to use for the message.
         * @return a message to tell the user why the displayed field was invalid.
         */
        public String getMessage(LanguageInfo languageInfo) {
            // The value fills argument 0 of the localized real-number message.
            String format = languageInfo.getText("0_is_not_a_valid_real_number");
            String[] arguments = new String[]{value};
            return MessageFormat.format(format, arguments);
        }
    }
}
