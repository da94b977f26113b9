/*
 * A render problem whose message text is produced for a given language.
 */
package com.callazo.salamander.common.renderer;

import com.callazo.green.common.foundation.languages.LanguageInfo;

public interface RenderError
{
    public String getMessage(LanguageInfo localizationReferenceLanguage);
}
