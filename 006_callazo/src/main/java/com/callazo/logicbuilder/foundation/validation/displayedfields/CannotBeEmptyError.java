package com.callazo.logicbuilder.foundation.validation.displayedfields;

import com.callazo.green.common.foundation.languages.LanguageInfo;

/**
 * The field was left empty (or held only whitespace) where a value is needed.
 */
public class CannotBeEmptyError implements DisplayedFieldError {

    public String getMessage(LanguageInfo languageInfo) {
        return "A value is required. The field cannot be empty.";
    }
}
