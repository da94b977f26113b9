package com.callazo.salamander.common.validation;

import com.callazo.green.common.foundation.languages.LanguageInfo;

import java.awt.Color;

/**
* Interface of a ValidationRule used by a validator to validate a dialog component
* entry.
*/
public interface ValidationRule 
{

	/**
	* Given the string, run the validation for the rule and return 
	* false if it doesn't pass.
	*/
	public boolean isValid(String value);
	
	/**
	* Given the character, run the validation for the rule and return 
	* false if it doesn't pass.
	*/
	public boolean isValid(char c);
	
	
	/**
	 * Returns localized text for a failure. Some rules choose the text from state left by their
	 * most recent isValid call.
	 */
	public String getValidationRuleText(LanguageInfo languageInfo);

	/**
	* Gets the name of this rule in order to identify it.
	*/
	public String getName();
	
	/**
	* Returns true if this rule just gives a warning
	*/
	public boolean isWarning();

	
	/**
	 * The color used to mark a failed entry. It may depend on the last value checked.
	 */
	public Color getValidationFailColor();
}
