/*
 * Checks an equipment name's length against a limit chosen from the license when the rule is
 * constructed. A name over the limit is only a warning shown in yellow, while a blank name is an
 * error shown in red. isValid records which case happened in fields that the text, color and
 * warning methods read afterwards.
 */
package com.callazo.salamander.common.validation;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.foundation.permissions.License;
import com.callazo.green.common.foundation.permissions.VendorId;

import java.awt.Color;

public class EquipmentNameValidationRule implements ValidationRule
{
	protected String toolTipResource = "";
	protected boolean nameTooLong = false;
	protected boolean nameIsBlank = false;
	protected int max_length = 21;

    public EquipmentNameValidationRule()
    {
        initializeMaxLength();
    }

    private void initializeMaxLength()
    {
        // The limit is 21 when the license supports this vendor channel and 40 otherwise.
        if ( License.channelIsSupported( new VendorId("carrier") ) )
            max_length = 21;
        else
            max_length = 40;
    }
	
	public Color getValidationFailColor()
	{
		Color yellow = new Color(255, 255, 204);
		Color red = new Color(245, 80, 80);

		if (nameIsBlank)
			return red;
		
		return yellow;
	}

	public String getName()
	{
		return "equipment_name";
	}

	public String getValidationRuleText(LanguageInfo languageInfo)
	{
		return languageInfo.getText(toolTipResource, new Object[]{max_length} );
	}

	public boolean isValid(char c)
	{
		return true;
	}

	public boolean isValid(String value)
	{
		if (value.length() > max_length)
		{
			toolTipResource = "equipment-name-length-validation-text";
			nameTooLong = true;
			nameIsBlank = false;
			return false;
		}
		// An empty string passes the length test above, because 0 never exceeds the limit, and is
		// caught here instead.
		if (value.length() < 1)
		{
			toolTipResource = "equipment-name-blank-validation-text";
			nameTooLong = false;
			nameIsBlank = true;
			return false;
		}
		
		nameTooLong = false;
		nameIsBlank = false;
		return true;
	}

	/**
	* Returns true if Equipment Name is not blank.
	*/
	public boolean isWarning()
	{
		if (nameIsBlank)
			return false;
		else
			return true;
	}


}
