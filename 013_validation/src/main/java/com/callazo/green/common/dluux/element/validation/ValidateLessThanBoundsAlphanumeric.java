package com.callazo.green.common.dluux.element.validation;

import java.text.MessageFormat;

public class ValidateLessThanBoundsAlphanumeric implements Validate
{
	private String boundaryValue;
	/**
	 * The doubled quotes print a literal single quote on each side of the bound.
	 */
	private static final String INVALID_MESSAGE = "The value entered must be less than ''{0}''.";
	public String getErrorMessage()
	{
		String message = MessageFormat.format(INVALID_MESSAGE, new String[] {boundaryValue});	
		return message;
	}

	/**
	 * The class constructor
	 *  @param value value of the boundaryValue
	 * 
	 */
	public ValidateLessThanBoundsAlphanumeric(String value)
	{
		boundaryValue = value;
	}

	/**
	 * Label	Returns the boolean result of the comparison of the boundaryValue and the argument.
	 * @param  compareThisValue  String
	 * 
	 * @return boolean true if value is valid, false if invalid
	 */
	public boolean isValid(String compareThisValue)
	{
		// This comparison is lexicographic and case-sensitive, so "9" is not less than "10". A
		// value equal to the bound fails, and a null argument throws.
		if(compareThisValue.compareTo(boundaryValue)<0)
		{
			return true;
		}
		else
		{
			return false;
		}
	}
}
