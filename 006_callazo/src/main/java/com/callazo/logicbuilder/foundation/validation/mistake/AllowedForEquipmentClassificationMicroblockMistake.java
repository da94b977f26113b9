/*
 * Fatal mistake for one microblock that breaks the equipment classification rules; its message
 * fills {0} of a translated pattern with the microblock name.
 */
package com.callazo.logicbuilder.foundation.validation.mistake;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.ErrorHolder;
import com.callazo.logicbuilder.foundation.ErrorLevel;

import java.text.MessageFormat;

public class AllowedForEquipmentClassificationMicroblockMistake extends ErrorHolder
{
	private String	microblockName;

	public AllowedForEquipmentClassificationMicroblockMistake(String microblockName)
	{
		super(ErrorLevel.FATAL);

		this.microblockName = microblockName;
	}

	@Override
    public String getMessage(LanguageInfo languageInfo)
	{
		String pattern = languageInfo.getText("not_allowed_for_equipment_classification_microblock_mistake");
		// MessageFormat treats single quotes as escapes, so a literal apostrophe in the translated
		// pattern must be doubled.
		return MessageFormat.format(pattern, microblockName);
	}
}
