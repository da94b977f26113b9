package com.callazo.green.common.foundation.languages;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * One language of the application: its locale and the texts of a resource bundle in it. A text
 * that the bundle lacks is given as its key.
 */
public class LanguageInfo {
    private final Locale locale;
    private final ResourceBundle bundle;

    public LanguageInfo(Locale locale) {
        this(locale, null);
    }

    public LanguageInfo(Locale locale, ResourceBundle bundle) {
        this.locale = locale;
        this.bundle = bundle;
    }

    public Locale getLocale() {
        return locale;
    }

    public String getText(String key) {
        if (bundle != null) {
            try {
                return bundle.getString(key);
            } catch (MissingResourceException e) {
                // the key stands in for the missing text
            }
        }
        return key;
    }

    /** The text with its {0}, {1}... placeholders filled from the arguments. */
    public String getText(String key, Object[] arguments) {
        return new MessageFormat(getText(key), locale).format(arguments);
    }

    /** The text with its {0} placeholder filled from the argument. */
    public String getText(String key, Object argument) {
        return getText(key, new Object[]{argument});
    }

    /** The text with its {0} and {1} placeholders filled from the arguments. */
    public String getText(String key, Object argument0, Object argument1) {
        return getText(key, new Object[]{argument0, argument1});
    }
}
