package com.callazo.salamander.common.validation;

import com.callazo.green.common.foundation.languages.LanguageInfo;

import java.awt.Color;

public class AppendReferenceBaseValidationRule implements ValidationRule
{

	protected String toolTipResource = "";
	protected boolean illegalLength = false;
	protected int max_length = 30;
	
	/**
	* Validates that the input string value has a legal length and contains
	* only legal characters in a reference base: letters, digits, '_' and '-'.
	*/
	public boolean isValid(String value) {
		
		if ((value.length() < 1) || (value.length() > 30))
		{
			toolTipResource = "reference-length-validation-text";
			illegalLength = true;
			return false;
		}
		illegalLength = false;
		for (int i = 0; i < value.length(); i++)
		{
			if ((!Character.isLetter(value.charAt(i)))
					&& (!Character.isDigit(value.charAt(i)))
					&& (value.charAt(i) != '_')
					&& (value.charAt(i) != '-'))
			{
				toolTipResource = "append-referencebase-validation-text";
				return false;
			}
		}
			
		return true;
	}
	
	/**
	* returns true if character is a letter or a digit or 
	* is '_' or '-'. Also enables the back and delete keys.
	*/
	public boolean isValid(char c) {
		if ((!Character.isLetter(c)) 
			 && (!Character.isDigit(c)) 
			 && (c != '_')
			 && (c != '-')
			 && (c != '\u0008')
			 && (c != '\u007F')) 
		{
			toolTipResource = "append-referencebase-validation-text";
		    return false;
		}
		
		return true;
	}

	/**
	* returns the appropriate validation text for the current illegal values.
	*/
	public String getValidationRuleText(LanguageInfo languageInfo)
	{
		return languageInfo.getText(toolTipResource, new Object[]{max_length});	
	}
	
	/**
	* Returns the name of this validation rule.
	*/
	public String getName()
	{
		return "append_reference_name";
	}
	
	/**
	* This is an error validation - returns false.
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
