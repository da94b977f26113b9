package com.callazo.green.common.salamander.i18n;

import java.util.Collection;

/**
 * Translates the texts of a logic or view symbol: lists the texts that can be translated and puts
 * the translations of a LocalizedStringManager into the symbol.
 */
public interface SymbolLocalizer {

    void setSymbolBytes(byte[] symbolBytes) throws Exception;

    byte[] getSymbolBytes() throws Exception;

    /** The texts of the symbol that can be translated, each once. */
    Collection<String> getLocalizableText() throws Exception;

    void insertLocalizedText(LocalizedStringManager localizedStringManager) throws Exception;

    /** Drops the translations of every language but the locale's own from the symbol. */
    void removeAllButOneLanguage(java.util.Locale locale) throws Exception;
}
