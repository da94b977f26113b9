package com.callazo.green.common.foundation.languages;

import java.util.Locale;

/**
 * The fonts of one language (see LanguageFontRelations): the language is known by its locale.
 */
public class LanguageFontRelation {
    private final Locale locale;

    public LanguageFontRelation(Locale locale) {
        this.locale = locale;
    }

    public Locale getLocale() {
        return locale;
    }
}
