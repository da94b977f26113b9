/*
 * Turns one BACview screen definition into a bacview_screen XML element whose three attributes are
 * all strings.
 */
package com.callazo.salamander.foundation.datastore.export;

import com.callazo.salamander.common.Dom4JUtility;
import com.callazo.salamander.foundation.datastore.DataStoreConstants;
import com.callazo.salamander.foundation.datastore.definitions.BacviewScreenDef;

import org.dom4j.Element;

/**
 * Exports a BACview screen as a "bacview_screen" element (read by FileConnection.getBacviewScreens).
 */
public class BacviewScreenExporter implements DataStoreConstants {

    public Element export(BacviewScreenDef bacviewScreenDef, ExportSettings exportSettings) {
        Element screenRoot = Dom4JUtility.createDocument("bacview_screen");
        screenRoot.addAttribute("screen_name", bacviewScreenDef.getScreenName());
        // Boolean and long values pass through String.valueOf, so a system screen with sort order
        // 3 gives is_system_screen="true" and sort_order="3".
        screenRoot.addAttribute("is_system_screen", String.valueOf(bacviewScreenDef.isSystemScreen()));
        screenRoot.addAttribute("sort_order", String.valueOf(bacviewScreenDef.getSortOrder()));
        return screenRoot;
    }
}
