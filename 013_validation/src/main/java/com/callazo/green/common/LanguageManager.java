package com.callazo.green.common;

import java.util.Locale;

/**
 * Languages of the product. The system locale is set by the system property
 * "callazo.green.locale" (a language tag such as "de-DE"), else it is the JVM's default.
 */
public class LanguageManager {
    private LanguageManager() {
    }

    public static Locale getSystemLocale() {
        String tag = System.getProperty("callazo.green.locale");
        return tag == null || tag.isEmpty() ? Locale.getDefault() : Locale.forLanguageTag(tag);
    }
}
