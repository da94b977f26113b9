/*
 * Fatal mistake for a connection with too many sources. Every junction container passed in becomes
 * a source with its heritage, and the message is a fixed translated text.
 */
package com.callazo.logicbuilder.foundation.validation.mistake;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.ErrorHolder;
import com.callazo.logicbuilder.foundation.ErrorLevel;
import com.callazo.logicbuilder.foundation.MultiblockHeritageStack;
import com.callazo.logicbuilder.foundation.junction.JunctionContainer;

import java.util.List;

public class TooManyConnectionSourcesMistake extends ErrorHolder
{
	public TooManyConnectionSourcesMistake(List<JunctionContainer> connectionSources, MultiblockHeritageStack heritage)
	{
		super(ErrorLevel.FATAL);
		
		addConnectionErrorables(connectionSources, heritage);
	}

	private void addConnectionErrorables(List<JunctionContainer> connection, MultiblockHeritageStack heritage)
	{
		//add the sources in reverse order
		for (int index = connection.size() - 1; index >= 0 ; index--)
		{
			JunctionContainer container = connection.get(index);
			// As in the no-source mistake, the list is walked from its end, so containers [A, B]
			// are recorded as B then A.
			addSource(container, heritage);
		}
	}

	@Override
    public String getMessage(LanguageInfo languageInfo)
	{
		return languageInfo.getText("error-too-many-inputs");
	}

}
