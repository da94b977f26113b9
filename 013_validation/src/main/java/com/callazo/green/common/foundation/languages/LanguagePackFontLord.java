package com.callazo.green.common.foundation.languages;

import java.awt.Font;
import java.util.Locale;

/**
 * The fonts of the language packs: the font each language's texts are drawn in by default.
 * No language pack of its own is installed, so every language gets the JDK's logical "Dialog"
 * font, which maps to the installed fonts that draw its script.
 */
public class LanguagePackFontLord {

    /** @return the default font of the language, plain, at the size. */
    public Font getDefaultFont(Locale locale, int size) {
        return new Font(Font.DIALOG, Font.PLAIN, size);
    }
}
