package com.callazo.green.common.salamander.i18n;

/**
 * Translates the texts of a logic or view symbol into another language.
 */
public interface SymbolLocalizer {
}
