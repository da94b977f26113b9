/*
 * Fixed-text RenderError: getMessage returns the constructor's message and ignores the language
 * argument.
 */
package com.callazo.salamander.common.renderer;

import com.callazo.green.common.foundation.languages.LanguageInfo;

public class RenderErrorInstance implements RenderError {

    private String message;

    public RenderErrorInstance(String message) {
        this.message = message;
    }

    public String getMessage(LanguageInfo localizationReferenceLanguage) {
        return this.message;
    }

}
