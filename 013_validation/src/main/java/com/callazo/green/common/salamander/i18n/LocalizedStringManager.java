package com.callazo.green.common.salamander.i18n;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The translatable texts of one symbol with their translations into the supported locales, by
 * key text.
 */
public class LocalizedStringManager {
    private final List<Locale> supportedLocales;
    private final Map<String, LocalizedStringInfo> byKeyText = new LinkedHashMap<String, LocalizedStringInfo>();

    public LocalizedStringManager(List<Locale> supportedLocales) {
        this.supportedLocales = new ArrayList<Locale>(supportedLocales);
    }

    public List<Locale> getSupportedLocales() {
        return supportedLocales;
    }

    public void addStringInfo(String keyText, LocalizedStringInfo info) {
        byKeyText.put(keyText, info);
    }

    /** The text's translations, or null when the text has none. */
    public LocalizedStringInfo getStringInfo(String keyText) {
        return byKeyText.get(keyText);
    }

    public List<LocalizedStringInfo> getStringInfos() {
        return new ArrayList<LocalizedStringInfo>(byKeyText.values());
    }
}
