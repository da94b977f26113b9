package com.callazo.green.core.data;

import com.callazo.green.common.LanguageManager;
import com.callazo.green.common.PropertyResource;

/**
 * Turns the text keys of graphic control programs (GCP_TEXT) into text, from the bundle
 * {@value #BUNDLE} of the language.
 */
public class ResourceProcessor {
    static final String BUNDLE = "GcpText";

    /**
     * The text of the key in the language; "{0}" in it stands for the equipment's name. A key the
     * bundle lacks is its own text.
     * @param node   the node the key is of
     * @param locale the language's extension, e.g. "en_US"
     */
    public String convertKey(CoreNode node, String key, String equipmentName, String locale) {
        return new PropertyResource(LanguageManager.createLocaleFromString(locale), BUNDLE).lookup(key, equipmentName);
    }
}
