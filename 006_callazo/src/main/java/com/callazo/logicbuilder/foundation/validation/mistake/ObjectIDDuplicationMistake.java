/*
 * Warning-level mistake holding a single ID string. Its message is fixed English text followed by
 * the ID, e.g. "Duplicated Object ID: X1", and languageInfo is not used.
 */
package com.callazo.logicbuilder.foundation.validation.mistake;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.ErrorHolder;
import com.callazo.logicbuilder.foundation.ErrorLevel;

public class ObjectIDDuplicationMistake extends ErrorHolder
{
	private String duplicatedID;
	
	public ObjectIDDuplicationMistake(String duplicatedID)
	{
		super(ErrorLevel.WARNING);
		
		this.duplicatedID = duplicatedID;
	}
	
	@Override
    public String getMessage(LanguageInfo languageInfo)
	{
		return "Duplicated Object ID: " + duplicatedID;
	}

}
