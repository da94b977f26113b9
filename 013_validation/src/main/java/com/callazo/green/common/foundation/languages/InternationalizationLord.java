package com.callazo.green.common.foundation.languages;

import com.callazo.green.common.LanguageManager;
import com.callazo.green.common.foundation.LanguageLocaleCorrelator;

import java.util.Locale;

/**
 * Keeps the language the application currently runs in; it starts as the system locale.
 */
public class InternationalizationLord implements LanguageLocaleCorrelator {
    private LanguageInfo currentApplicationLanguageInfo;
    private final ResourceLord resourceLord = new ResourceLord();
    private final LanguageFontRelations languageFontRelations = new LanguageFontRelations();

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

    /** Where the application's resources are found. */
    public ResourceLord getResourceLord() {
        return resourceLord;
    }

    public LanguageFontRelations getLanguageFontRelations() {
        return languageFontRelations;
    }

    /** The language of a locale: its texts in the locale's bundle. */
    public LanguageInfo getLanguageInfo(Locale locale) {
        return new LanguageInfo(locale);
    }
}
