package com.callazo.green.common.foundation;

import com.callazo.green.common.foundation.languages.LanguageInfo;

import java.util.Locale;

/**
 * Gives the language (texts and fonts) to use for a locale, e.g. for the value sets of a program
 * read from a file.
 */
public interface LanguageLocaleCorrelator {
    LanguageInfo getLanguageInfo(Locale locale);
}
