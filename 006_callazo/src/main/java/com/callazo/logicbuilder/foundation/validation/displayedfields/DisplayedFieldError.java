package com.callazo.logicbuilder.foundation.validation.displayedfields;

import com.callazo.green.common.foundation.languages.LanguageInfo;

/**
 * An DisplayedFieldError represents an error in a DisplayedField's value.  It carries
 * with it enough information to construct an appropriate message.
 *
 */
public interface DisplayedFieldError {

	/**
	 * Return a displayable message for the error.
	 * @param languageInfo the language info to use for the message.
	 * @return the message.
	 */
	public String getMessage(LanguageInfo languageInfo);
}
