package com.callazo.green.common.foundation.languages;

/**
 * The fonts each language is drawn with; handed on to the code that draws and checks text.
 */
public class LanguageFontRelations {

    /** @return the relation of the locale's language to its fonts, a new one each call */
    public LanguageFontRelation getLanguageFontRelation(java.util.Locale locale) {
        return new LanguageFontRelation(locale);
    }
}
