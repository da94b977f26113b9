/*
 * Fatal mistake for a type mismatch on a connection. Each junction container of the connection is
 * recorded as a source with its heritage, and the message is a fixed translated text.
 */
package com.callazo.logicbuilder.foundation.validation.mistake;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.ErrorHolder;
import com.callazo.logicbuilder.foundation.ErrorLevel;
import com.callazo.logicbuilder.foundation.MultiblockHeritageStack;
import com.callazo.logicbuilder.foundation.junction.JunctionContainer;

import java.util.Iterator;
import java.util.List;

public class TypeMismatchMistake extends ErrorHolder
{
	public TypeMismatchMistake(List<JunctionContainer> connection, MultiblockHeritageStack heritage)
	{
		super(ErrorLevel.FATAL);
		
		addConnectionErrorables(connection, heritage);
	}

	private void addConnectionErrorables(List<JunctionContainer> connection, MultiblockHeritageStack heritage)
	{
		Iterator<JunctionContainer> iterator = connection.iterator();
		
		while (iterator.hasNext())
		{
			JunctionContainer junctionContainer = iterator.next();
			// Unlike the no-source and too-many-sources mistakes, the containers are added in list
			// order, so [A, B, C] is recorded as A, B, C.
			addSource(junctionContainer, heritage);
		}
	}

	@Override
    public String getMessage(LanguageInfo languageInfo)
	{
		return languageInfo.getText("error-type-mismatch");
	}

}
