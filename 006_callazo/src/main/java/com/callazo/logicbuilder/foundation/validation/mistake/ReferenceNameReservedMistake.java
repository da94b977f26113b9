/*
 * Fatal mistake holding one reference name; the translated "reference_name_is_reserved" pattern
 * gets that name as {0}.
 */
package com.callazo.logicbuilder.foundation.validation.mistake;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.ErrorHolder;
import com.callazo.logicbuilder.foundation.ErrorLevel;

import java.text.MessageFormat;

public class ReferenceNameReservedMistake extends ErrorHolder
{
	private	String referenceName;

	public ReferenceNameReservedMistake(String referenceName)
	{
		super(ErrorLevel.FATAL);
		
		this.referenceName	= referenceName;
	}

	@Override
    public String getMessage(LanguageInfo languageInfo)
	{
		String pattern = languageInfo.getText("reference_name_is_reserved");
		// MessageFormat writes a null name as the text "null".
		return MessageFormat.format(pattern, referenceName);
	}
	
}
