package com.callazo.green.common.dluux.element.validation;

import java.text.MessageFormat;

public class ValidateGreaterThanBoundsNumeric implements Validate
{
	private int boundaryValue;
	private static final String INVALID_MESSAGE = "The value entered must be greater than {0}.";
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
	public ValidateGreaterThanBoundsNumeric(String value)
	{
		// The bound is truncated toward zero, so "3.7" becomes 3 and the message shows 3.
		// Unparseable text throws here, not in isValid.
		boundaryValue = new Double(value).intValue();
	}
	/**
	 * The class constructor
	 *  @param value value of the boundaryValue
	 * 
	 */
	public ValidateGreaterThanBoundsNumeric(double value)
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
			// Input is truncated the same way. With a bound of 10, "10.5" becomes 10 and fails the
			// strict check. Null or unparseable input is caught below and reported invalid.
			int compareThisValue = new Double(value).intValue();
			if(compareThisValue > boundaryValue) 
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
