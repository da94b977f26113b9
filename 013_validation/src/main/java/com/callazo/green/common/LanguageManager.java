package com.callazo.green.common;

import java.util.Locale;

/**
 * Languages of the product. The system locale is set by the system property
 * "callazo.green.locale" (a language tag such as "de-DE"), else it is the JVM's default.
 */
public class LanguageManager {
    private LanguageManager() {
    }

    /**
     * A language the product can show: its locale, named in the product's settings by the
     * locale's string form (its "extension", e.g. "en_US" or "de").
     */
    public static class LangInfo {
        private final Locale locale;

        public LangInfo(Locale locale) {
            this.locale = locale;
        }

        public Locale getLangLocale() {
            return locale;
        }

        public String getLangExt() {
            return locale.toString();
        }

        /** The language's name as shown in the given locale. */
        public String getDisplayName(Locale inLocale) {
            return locale.getDisplayName(inLocale);
        }
    }

    public static Locale getSystemLocale() {
        String tag = System.getProperty("callazo.green.locale");
        return tag == null || tag.isEmpty() ? Locale.getDefault() : Locale.forLanguageTag(tag);
    }

    /**
     * Builds a locale from its string form "language[_COUNTRY[_variant]]" (as Locale.toString gives,
     * e.g. "en_US"). Null or empty gives null.
     */
    public static Locale createLocaleFromString(String localeString) {
        if (localeString == null || localeString.trim().isEmpty())
            return null;
        String[] parts = localeString.trim().split("[_-]", 3);
        if (parts.length == 1)
            return new Locale(parts[0]);
        if (parts.length == 2)
            return new Locale(parts[0], parts[1]);
        return new Locale(parts[0], parts[1], parts[2]);
    }
}
