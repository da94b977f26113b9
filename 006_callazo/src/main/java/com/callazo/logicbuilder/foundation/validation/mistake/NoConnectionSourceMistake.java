/*
 * Fatal mistake for a connection that has no source. Every junction container on the connection is
 * recorded as a source with its heritage, and the message is a fixed translated text.
 */
package com.callazo.logicbuilder.foundation.validation.mistake;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.ErrorHolder;
import com.callazo.logicbuilder.foundation.ErrorLevel;
import com.callazo.logicbuilder.foundation.MultiblockHeritageStack;
import com.callazo.logicbuilder.foundation.junction.JunctionContainer;

import java.util.List;

public class NoConnectionSourceMistake extends ErrorHolder
{
	public NoConnectionSourceMistake(List<JunctionContainer> connection, MultiblockHeritageStack heritage)
	{
		super(ErrorLevel.FATAL);
		
		addConnectionErrorables(connection, heritage);
	}

	private void addConnectionErrorables(List<JunctionContainer> connection, MultiblockHeritageStack heritage)
	{
		//add the sources in reverse order
		for (int index = connection.size() - 1; index >= 0 ; index--)
		{
			// Walking from size()-1 down to 0 adds [A, B, C] as C, B, A; an empty list adds no
			// source at all.
			JunctionContainer container = connection.get(index);
			addSource(container, heritage);
		}
	}

	@Override
    public String getMessage(LanguageInfo languageInfo)
	{
		return languageInfo.getText("error-no-inputs");
	}

}
