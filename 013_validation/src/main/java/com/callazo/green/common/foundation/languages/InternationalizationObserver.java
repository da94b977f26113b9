package com.callazo.green.common.foundation.languages;

/**
 * Told when the application's language changes, so it can show its texts in the new one.
 */
public interface InternationalizationObserver {
    void languageInfoChanged(LanguageInfo languageInfo);
}
