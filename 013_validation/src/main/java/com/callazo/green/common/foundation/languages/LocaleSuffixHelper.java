package com.callazo.green.common.foundation.languages;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Reads the locale a resource file is for from the suffix of its name, in the manner of resource
 * bundles: "translations_fr_FR.native" is for French (France), "texts_de.native" for German.
 */
public class LocaleSuffixHelper {
    private static final Set<String> LANGUAGES = new HashSet<String>(Arrays.asList(Locale.getISOLanguages()));

    private LocaleSuffixHelper() {
    }

    /**
     * @return the locale of the first part of the name (after its base, before its extension)
     *         that is a language code, with the country and variant parts after it; null when no
     *         part is a language code
     */
    public static Locale getLocale(String fileName) {
        if (fileName == null)
            return null;
        String name = new java.io.File(fileName).getName();
        int extension = name.lastIndexOf('.');
        if (extension > 0)
            name = name.substring(0, extension);
        String[] parts = name.split("_");
        for (int index = 1; index < parts.length; index++) {
            if (LANGUAGES.contains(parts[index])) {
                String country = index + 1 < parts.length ? parts[index + 1] : "";
                String variant = index + 2 < parts.length ? parts[index + 2] : "";
                return new Locale(parts[index], country, variant);
            }
        }
        return null;
    }
}
