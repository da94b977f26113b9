/*
 * Turns one BACview alarm definition into a bacview_alarm XML element with four string attributes;
 * from the settings it reads only the default locale.
 */
package com.callazo.salamander.foundation.datastore.export;

import com.callazo.salamander.common.Dom4JUtility;
import com.callazo.salamander.foundation.datastore.DataStoreConstants;
import com.callazo.salamander.foundation.datastore.definitions.BacviewAlarmDef;

import org.dom4j.Element;

/**
 * Exports a BACview alarm as a "bacview_alarm" element with its description in the default locale
 * (read by BacviewAlarmFactory).
 */
public class BacviewAlarmExporter implements DataStoreConstants {

    public Element export(BacviewAlarmDef bacviewAlarmDef, ExportSettings exportSettings) {
        Element alarmRoot = Dom4JUtility.createDocument("bacview_alarm");
        alarmRoot.addAttribute("alarm_id", bacviewAlarmDef.getAlarmId());
        // The description comes from the display name in the settings' default locale, not from a
        // locale given per call.
        String description = bacviewAlarmDef.getDisplayName(exportSettings.getDefaultLocale().getLocale());
        // dom4j's addAttribute removes the attribute when the value is null, so a missing name is
        // written as an empty string instead.
        alarmRoot.addAttribute("description", description == null ? "" : description);
        // String.valueOf turns the flag into "true" or "false".
        alarmRoot.addAttribute("horn", String.valueOf(bacviewAlarmDef.isHorn()));
        alarmRoot.addAttribute("identifier", String.valueOf(bacviewAlarmDef.getIdentifier()));
        return alarmRoot;
    }
}
