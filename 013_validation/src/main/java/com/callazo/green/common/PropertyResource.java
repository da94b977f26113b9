package com.callazo.green.common;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * A message bundle in one locale. Texts may hold MessageFormat arguments ({0}, {1}...).
 */
public class PropertyResource {
    private final ResourceBundle bundle;
    private final String bundleName;
    private final Locale locale;

    public PropertyResource(Locale locale, String bundleName) {
        this.bundleName = bundleName;
        this.locale = locale;
        ResourceBundle found;
        try {
            found = ResourceBundle.getBundle(bundleName, locale, PropertyResource.class.getClassLoader());
        } catch (MissingResourceException e) {
            CJProduct.logFault("Missing resource bundle " + bundleName);
            found = null;
        }
        bundle = found;
    }

    /**
     * A bundle looked up through the given loader, which finds the bundles beside a folder's pages
     * (after the class path); a null loader gives the class path alone.
     */
    public PropertyResource(Locale locale, String bundleName, PropertyClassLoader loader) {
        this.bundleName = bundleName;
        this.locale = locale;
        ResourceBundle found;
        try {
            found = ResourceBundle.getBundle(bundleName, locale, loader != null ? loader : PropertyResource.class.getClassLoader());
        } catch (MissingResourceException e) {
            CJProduct.logFault("Missing resource bundle " + bundleName);
            found = null;
        }
        bundle = found;
    }

    /** Forgets the bundles read so far, so changed bundle files are read again. */
    public static void clearAllBundles() {
        ResourceBundle.clearCache(PropertyResource.class.getClassLoader());
    }

    /** The locale the texts were asked for. */
    public Locale getLocale() {
        return locale;
    }

    /** The locale's string form ("en_US"), as languages are named in the product's settings. */
    public String getLanguage() {
        return locale == null ? "" : locale.toString();
    }

    /** The text for key; a missing key gives the key itself. */
    public String lookup(String key) {
        return lookup(key, null);
    }

    /**
     * Returns the text for key with the arguments filled in; a missing key gives the key itself.
     */
    public String lookup(String key, Object... args) {
        String pattern;
        try {
            pattern = bundle == null ? null : bundle.getString(key);
        } catch (MissingResourceException e) {
            pattern = null;
        }
        if (pattern == null) {
            CJProduct.logFault("Missing key " + key + " in " + bundleName);
            return key;
        }
        return args == null || args.length == 0 ? pattern : MessageFormat.format(pattern, args);
    }
}
