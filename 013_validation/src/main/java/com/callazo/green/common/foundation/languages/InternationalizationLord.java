package com.callazo.green.common.foundation.languages;

import com.callazo.green.common.LanguageManager;

/**
 * Keeps the language the application currently runs in; it starts as the system locale.
 */
public class InternationalizationLord {
    private LanguageInfo currentApplicationLanguageInfo;

    public InternationalizationLord() {
        this(new LanguageInfo(LanguageManager.getSystemLocale()));
    }

    public InternationalizationLord(LanguageInfo languageInfo) {
        this.currentApplicationLanguageInfo = languageInfo;
    }

    public LanguageInfo getCurrentApplicationLanguageInfo() {
        return currentApplicationLanguageInfo;
    }

    public void setCurrentApplicationLanguageInfo(LanguageInfo languageInfo) {
        this.currentApplicationLanguageInfo = languageInfo;
    }
}
