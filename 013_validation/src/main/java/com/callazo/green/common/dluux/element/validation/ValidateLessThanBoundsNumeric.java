package com.callazo.green.common.dluux.element.validation;

import java.text.MessageFormat;

public class ValidateLessThanBoundsNumeric implements Validate
{
	private int boundaryValue;
	private static final String INVALID_MESSAGE = "The value entered must be less than {0}.";
	public String getErrorMessage()
	{
		String message = MessageFormat.format(INVALID_MESSAGE,
		  		new String[] {String.valueOf(boundaryValue)});

		return message;
	}
	/**
	 * The class constructor
	 *  @param value value of the boundaryValue
	 * 
	 */
	public ValidateLessThanBoundsNumeric(String value)
	{
		// The bound is truncated toward zero, so "-2.7" becomes -2. Unparseable text throws here,
		// not in isValid.
		boundaryValue = new Double(value).intValue();
	}
	/**
	 * The class constructor
	 *  @param value value of the boundaryValue
	 * 
	 */
	public ValidateLessThanBoundsNumeric(double value)
	{
		boundaryValue = new Double(value).intValue();
	}
	/**
	 * Label	Returns the boolean result of the comparison of the boundaryValue and the argument.
	 * @param  value  String
	 * 
	 * @return boolean true if value is valid, false if invalid
	 */
	public boolean isValid(String value)
	{
		try
		{
			// With a bound of 5, "4.9" becomes 4 and passes, but "5.0" fails. Null or unparseable
			// input is caught below and reported invalid.
			int compareThisValue = new Double(value).intValue();
			if(compareThisValue < boundaryValue)
			{
				return true;
			}
			else
			{
				return false;
			}
		}
		catch (Exception exc)
		{
			return false;
		}
	}
}
