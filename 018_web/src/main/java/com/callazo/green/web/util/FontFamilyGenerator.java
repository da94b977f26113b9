package com.callazo.green.web.util;

import java.util.Locale;

/**
 * Gives the CSS font-family rule ("font-family: ...; ") of a page's text. Old browsers that do not
 * fall back to other fonts for characters their first font lacks (see
 * UIDetective.checkForUnicodeFont) get a font that holds them all first; text in Chinese, Japanese
 * or Korean gets that language's usual fonts first.
 */
public class FontFamilyGenerator {

    private static final String STANDARD = "Arial, Helvetica, sans-serif";
    private static final String UNICODE = "\"Arial Unicode MS\"";

    private final boolean useUnicodeFont;

    public FontFamilyGenerator(boolean useUnicodeFont) {
        this.useUnicodeFont = useUnicodeFont;
    }

    public String getStandardFontFamily() {
        return rule(null);
    }

    public String getFamily(Locale locale) {
        return rule(locale == null ? null : locale.getLanguage());
    }

    private String rule(String language) {
        StringBuilder family = new StringBuilder("font-family: ");
        if (useUnicodeFont) {
            family.append(UNICODE).append(", ");
        }
        if ("zh".equals(language)) {
            family.append("SimSun, \"Microsoft YaHei\", ");
        } else if ("ja".equals(language)) {
            family.append("\"MS PGothic\", Meiryo, ");
        } else if ("ko".equals(language)) {
            family.append("Gulim, \"Malgun Gothic\", ");
        }
        return family.append(STANDARD).append("; ").toString();
    }
}
