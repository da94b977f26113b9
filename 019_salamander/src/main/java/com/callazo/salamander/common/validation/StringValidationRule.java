package com.callazo.salamander.common.validation;

import com.callazo.green.common.foundation.languages.LanguageInfo;

import java.awt.Color;

public class StringValidationRule implements ValidationRule
{

	/**
	* Validates that the input string value is not empty.
	*/
	public boolean isValid(String value)
	{
		// Both null and empty values fail. Whitespace-only text passes, since the value is not
		// trimmed.
		return ((value != null) && (value.length() > 0));
	}

	/**
	* No character validation necessary for string validation.
	*/
	public boolean isValid(char c)
	{
		// Typing is never blocked; only the whole value is checked.
		return true;
	}

	/**
	* Returns the validation text specific to this rule.
	*/
	public String getValidationRuleText(LanguageInfo languageInfo)
	{
		return languageInfo.getText("empty-validation-text");
	}
	
	/**
	* Returns the name of this rule.
	*/
	public String getName()
	{
		return "string";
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
