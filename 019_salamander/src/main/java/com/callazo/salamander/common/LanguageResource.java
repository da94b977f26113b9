package com.callazo.salamander.common;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The user-interface texts of one language, looked up by key in a resource bundle. A key the
 * bundle lacks is given back as it is.
 */
public class LanguageResource {
    private final ResourceBundle bundle;
    private final Locale locale;

    public LanguageResource(ResourceBundle bundle, Locale locale) {
        this.bundle = bundle;
        this.locale = locale;
    }

    public Locale getLocale() {
        return locale;
    }

    public String getLocaleString(String key) {
        if (bundle != null && key != null) {
            try {
                return bundle.getString(key);
            } catch (MissingResourceException e) {
                // the key stands in for the missing text
            }
        }
        return key;
    }
}
