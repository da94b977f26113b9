package com.callazo.salamander.foundation.datastore.export;

import com.callazo.salamander.common.Dom4JUtility;
import com.callazo.salamander.foundation.datastore.definitions.i18n.SupportedLocaleDef;

import java.util.Locale;
import java.util.function.Function;

import org.dom4j.Element;

/**
 * Writes the XHTML texts of a definition: one "text" element per requested locale, with the
 * locale in its "locale" attribute and the text as its content (as plain text when it is no
 * XHTML).
 */
final class TextExportSupport {

    private TextExportSupport() {
    }

    static Element export(String elementName, Object identifier, Function<Locale, String> textOfLocale,
                          ExportSettings exportSettings) {
        Element root = Dom4JUtility.createDocument(elementName);
        if (identifier != null)
            root.addAttribute("identifier", String.valueOf(identifier));
        for (SupportedLocaleDef supportedLocale : exportSettings.getRequestedLocales()) {
            String text = textOfLocale.apply(supportedLocale.getLocale());
            Element textElement = root.addElement("text");
            textElement.addAttribute("locale", supportedLocale.getLocaleString());
            if (text == null || text.trim().length() == 0)
                continue;
            try {
                textElement.add(Dom4JUtility.convertStringToElement(text).createCopy());
            } catch (RuntimeException e) {
                textElement.setText(text);
            }
        }
        return root;
    }
}
