package com.callazo.green.common.dluux.element.validation;

/**
 * A check of one entered value, with the message shown when the value is refused.
 */
public interface Validate
{
	/**
	 * @param  value  String
	 * @return boolean true if value is valid, false if invalid
	 */
	public boolean isValid(String value);

	/**
	 * @return the message that tells why a value was refused
	 */
	public String getErrorMessage();
}
