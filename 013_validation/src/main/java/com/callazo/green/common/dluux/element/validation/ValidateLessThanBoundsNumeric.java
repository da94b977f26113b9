package com.callazo.green.common.dluux.element.validation;

import java.text.MessageFormat;

public class ValidateLessThanBoundsNumeric implements Validate
{
	private double boundaryValue;
	private static final String INVALID_MESSAGE = "The value entered must be less than {0}.";
	public String getErrorMessage()
	{
		String message = MessageFormat.format(INVALID_MESSAGE,
		  		new String[] {new java.math.BigDecimal(String.valueOf(boundaryValue)).stripTrailingZeros().toPlainString()});

		return message;
	}
	/**
	 * The class constructor
	 *  @param value value of the boundaryValue
	 * 
	 */
	public ValidateLessThanBoundsNumeric(String value)
	{
		// The bound keeps its decimals. Unparseable text throws here, not in isValid.
		boundaryValue = new Double(value).doubleValue();
	}
	/**
	 * The class constructor
	 *  @param value value of the boundaryValue
	 * 
	 */
	public ValidateLessThanBoundsNumeric(double value)
	{
		boundaryValue = value;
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
			// Null or unparseable input is caught below and reported invalid.
			double compareThisValue = new Double(value).doubleValue();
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
