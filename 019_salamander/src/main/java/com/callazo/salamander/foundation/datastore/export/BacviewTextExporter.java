package com.callazo.salamander.foundation.datastore.export;

import com.callazo.salamander.common.Dom4JUtility;
import com.callazo.salamander.foundation.datastore.DataStoreConstants;
import com.callazo.salamander.foundation.datastore.definitions.BacviewScreenDef;
import com.callazo.salamander.foundation.datastore.definitions.BacviewTextDef;

import org.dom4j.Element;

/**
 * Exports a BACview text as a "bacview" element with its identifier and screen name, holding the
 * text of the default locale as a "div" (read by EquipmentFactory). Null for a text that is no
 * XHTML.
 */
public class BacviewTextExporter implements DataStoreConstants {

    public Element export(BacviewTextDef bacviewTextDef, ExportSettings exportSettings) {
        java.util.Locale locale = exportSettings.getDefaultLocale().getLocale();
        BacviewScreenDef screen = bacviewTextDef.getBacviewScreen();
        Element bacviewRoot = Dom4JUtility.createDocument("bacview");
        bacviewRoot.addAttribute("identifier", String.valueOf(bacviewTextDef.getIdentifier()));
        bacviewRoot.addAttribute("screen_name", screen == null ? "" : screen.getScreenName());
        String text = bacviewTextDef.getBacviewText(locale);
        try {
            Element div = Dom4JUtility.convertStringToElement(text == null || text.trim().length() == 0 ? "<div/>" : text);
            if (!"div".equals(div.getName())) {
                Element wrapper = Dom4JUtility.createDocument("div");
                wrapper.add(div.createCopy());
                div = wrapper;
            }
            bacviewRoot.add(div.createCopy());
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        }
        return bacviewRoot;
    }
}
