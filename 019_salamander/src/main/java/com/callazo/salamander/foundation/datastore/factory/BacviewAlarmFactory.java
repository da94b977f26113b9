/*
 * Builds project BacviewAlarm objects either from library XML elements or from database
 * definitions. Both methods return a new list that follows the input order, and the class offers
 * only static methods.
 */
package com.callazo.salamander.foundation.datastore.factory;

import com.callazo.salamander.common.StringUtility;
import com.callazo.salamander.foundation.datastore.definitions.BacviewAlarmDef;
import com.callazo.salamander.foundation.project.BacviewAlarm;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.dom4j.Element;

/**
 * Makes the BACview alarms of a project from a library: from "bacview_alarm" elements of a
 * library file (attributes alarm_id, description and horn) or from alarm definitions.
 */
public class BacviewAlarmFactory {

    private BacviewAlarmFactory() {
    }

    /**
     * A missing description becomes an empty string, and StringUtility turns the horn text into a
     * boolean; a missing alarm_id is passed on as null.
     */
    public static List<BacviewAlarm> createBacviewAlarmsFromXML(List<Element> bacviewAlarmElements) {
        List<BacviewAlarm> alarms = new ArrayList<BacviewAlarm>();
        for (Element element : bacviewAlarmElements) {
            alarms.add(new BacviewAlarm(element.attributeValue("alarm_id"), element.attributeValue("description", ""),
                    StringUtility.stringToBoolean(element.attributeValue("horn"))));
        }
        return alarms;
    }

    /**
     * A null definition list gives an empty list. Each alarm's description is the definition's
     * display name in the given locale.
     */
    public static List<BacviewAlarm> createBacviewAlarmsFromDefinitions(Locale locale, List<BacviewAlarmDef> bacviewAlarmDefs) {
        List<BacviewAlarm> alarms = new ArrayList<BacviewAlarm>();
        if (bacviewAlarmDefs != null) {
            for (BacviewAlarmDef definition : bacviewAlarmDefs)
                alarms.add(new BacviewAlarm(definition.getAlarmId(), definition.getDisplayName(locale), definition.isHorn()));
        }
        return alarms;
    }
}
