package com.callazo.logicbuilder.foundation.validation.mistake;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.ErrorHolder;
import com.callazo.logicbuilder.foundation.ErrorLevel;

import java.text.MessageFormat;

public class TooManyOfMicroblockTypeMistake extends ErrorHolder
{
	private String typeNameResourceKey;
	private int count;

	public TooManyOfMicroblockTypeMistake(String typeNameResourceKey, int count)
	{
		super(ErrorLevel.WARNING);
		
		this.typeNameResourceKey = typeNameResourceKey;
		this.count = count;
	}
	
	@Override
    public String getMessage(LanguageInfo languageInfo)
	{
		String pattern = languageInfo.getText("Too_many_MBs_of_type_0");
		// {0} gets the type name translated from its resource key and {1} the count as text, so 1000 shows as
		// "1000" with no grouping separator.
		String[] arguments = {languageInfo.getText(typeNameResourceKey), Integer.toString(count)};
		
		// The cast makes the array the varargs array itself rather than one argument.
		return MessageFormat.format(pattern, (Object[]) arguments);
	}

}
