/*
 * Fatal mistake holding only a microblock name, which getMessage puts into {0} of the translated
 * "restricted_microblock_mistake" pattern.
 */
package com.callazo.logicbuilder.foundation.validation.mistake;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.ErrorHolder;
import com.callazo.logicbuilder.foundation.ErrorLevel;

import java.text.MessageFormat;

public class RestrictedMicroblockMistake extends ErrorHolder
{
	private	String microblockName;

	public RestrictedMicroblockMistake(String microblockName)
	{
		super(ErrorLevel.FATAL);

		this.microblockName	= microblockName;
	}

	@Override
    public String getMessage(LanguageInfo languageInfo)
	{
		String pattern = languageInfo.getText("restricted_microblock_mistake");
		// Formatting happens on each call, so the same mistake renders in whichever language is
		// passed in.
		return MessageFormat.format(pattern, microblockName);
	}

}
