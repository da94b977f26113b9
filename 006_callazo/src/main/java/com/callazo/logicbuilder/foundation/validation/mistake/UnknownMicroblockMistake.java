/*
 * Fatal mistake for a microblock whose definition's library cannot be found. It records the
 * microblock and its heritage as the source, and its English message says that editing and saving
 * still work but compiling does not.
 */
package com.callazo.logicbuilder.foundation.validation.mistake;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.ErrorHolder;
import com.callazo.logicbuilder.foundation.ErrorLevel;
import com.callazo.logicbuilder.foundation.MultiblockHeritageStack;
import com.callazo.logicbuilder.foundation.microblock.Microblock;

public class UnknownMicroblockMistake extends ErrorHolder
{
	private String definitionName;

	public UnknownMicroblockMistake(Microblock microblock, MultiblockHeritageStack heritage)
	{
		super(ErrorLevel.FATAL);

		addSource(microblock, heritage);
		// The definition name is read once here, so the message shows the name the microblock had
		// when the mistake was built.
		definitionName = microblock.getDefinitionName();
	}

	@Override
    public String getMessage(LanguageInfo languageInfo)
	{
		return "Uknown microblock: '" + definitionName + "'. The library for this microblock is missing. You can still edit other microblocks in this control program and save it. The properties for this microblock will be preserved. However, you cannot compile.";
	}
}
