package com.callazo.salamander.common.validation;

import com.callazo.green.common.foundation.languages.LanguageInfo;

import java.awt.Color;

public class NumberValidationRule implements ValidationRule
{

	/**
	* Validates that the input string value is a number.
	* Expressions such as forward slash are not permitted.
	*/
	public boolean isValid(String value) {

		if ("".equals(value))
		{
			return false;
		}

		try {
			Float.parseFloat(value);
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}
	
	/**
	* Checks if character is a number.  Also enables the back and delete keys.
	*/
	public boolean isValid(char c) {
		if (((c != '.')
			&& (!Character.isDigit(c)))
			&& (c != '\u0008')
			&& (c != '\u007F'))
		{
		    return false;
		}
		
		return true;
	}

	/**
	* Returns the validation text specific to this rule.
	*/
	public String getValidationRuleText(LanguageInfo languageInfo)
	{
		return languageInfo.getText("number-validation-text");	
	}
	
	/**
	* Returns the name of this rule.
	*/
	public String getName()
	{
		return "number";
	}

	/**
	* Returns false - this is an error rule.
	*/
	public boolean isWarning()
	{
		return false;
	}

	public Color getValidationFailColor()
	{
		return new Color(245, 80, 80);
	}
}
