package com.callazo.green.common.foundation.languages;

/**
 * A text known by its language key, shown in whatever language is asked for. Two texts are equal
 * when their keys are.
 */
public class InternationalizedText {
    private final String key;

    public InternationalizedText(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public String getText(LanguageInfo languageInfo) {
        return languageInfo.getText(key);
    }

    public boolean equals(Object o) {
        return o instanceof InternationalizedText && key.equals(((InternationalizedText) o).key);
    }

    public int hashCode() {
        return key.hashCode();
    }

    public String toString() {
        return key;
    }
}
