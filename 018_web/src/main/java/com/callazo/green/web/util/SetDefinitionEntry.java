package com.callazo.green.web.util;

import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

/**
 * One choice of a set definition (a droplist): the key stored and the text shown.
 */
public class SetDefinitionEntry {

    private final String key;
    private final String value;

    public SetDefinitionEntry(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return key + "=" + value;
    }

    /**
     * Orders entries by their shown text as the given locale sorts it.
     */
    public static class SetDefinitionEntryComparator implements Comparator<SetDefinitionEntry> {
        private final Collator collator;

        public SetDefinitionEntryComparator(Locale locale) {
            collator = Collator.getInstance(locale == null ? Locale.getDefault() : locale);
        }

        @Override
        public int compare(SetDefinitionEntry a, SetDefinitionEntry b) {
            return collator.compare(String.valueOf(a.getValue()), String.valueOf(b.getValue()));
        }
    }
}
