package com.callazo.green.common.salamander.i18n;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * One translatable text: the text itself (its key text), the resource key generated for it and
 * its translations by locale.
 */
public class LocalizedStringInfo {
    private final String keyText;
    private final String resourceKey;
    private final Map<Locale, String> localizedTexts = new LinkedHashMap<Locale, String>();

    public LocalizedStringInfo(String keyText, String resourceKey) {
        this.keyText = keyText;
        this.resourceKey = resourceKey;
    }

    public String getKeyText() {
        return keyText;
    }

    public String getResourceKey() {
        return resourceKey;
    }

    public void setLocalizedText(Locale locale, String text) {
        localizedTexts.put(locale, text);
    }

    /** The translation into the locale, or null when there is none. */
    public String getLocalizedText(Locale locale) {
        return localizedTexts.get(locale);
    }
}
