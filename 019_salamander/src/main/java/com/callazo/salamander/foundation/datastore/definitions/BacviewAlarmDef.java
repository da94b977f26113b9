/*
 * An alarm shown on a BACview for an equipment definition. It carries an alarm id, a description,
 * a horn flag, a locale and display names per locale, and may also point to an ICE and to an
 * option. Each of the ICE and option links is kept both as a definition object and as an id, and
 * each has its own has-check.
 */
package com.callazo.salamander.foundation.datastore.definitions;

import com.callazo.salamander.foundation.datastore.definitions.BacviewAlarmDef;
import com.callazo.salamander.foundation.datastore.definitions.EquipmentDef;
import com.callazo.salamander.foundation.datastore.definitions.ICEDef;
import com.callazo.salamander.foundation.datastore.definitions.OptionDef;
import com.callazo.salamander.foundation.types.identifier.BacviewIdentifier;
import java.util.Locale;

/**
 * Definition of a library record; the members are those its database implementation
 * (BacviewAlarmDefInstance) provides.
 */
public interface BacviewAlarmDef extends Identifiable, EquipmentDescendant {

    long getID();

    void setID(long id);

    String getDBTableName();

    Locale getLocale();

    void setLocale(Locale locale);

    String getAlarmId();

    void setAlarmId(String alarmId);

    String getDescription();

    void setDescription(String description);

    boolean isHorn();

    void setHorn(boolean horn);

    ICEDef getICE();

    void setICE(ICEDef iceDef);

    void setICEID(long id);

    /**
     * Returns a boxed Long, although setICEID takes a primitive long. Unboxing a null result into
     * a long throws NullPointerException, so hasICEID is the check to make first. getOptionID and
     * hasOptionID pair up the same way.
     */
    Long getICEID();

    boolean hasICEID();

    OptionDef getOption();

    void setOption(OptionDef optionDef);

    void setOptionID(long id);

    Long getOptionID();

    boolean hasOptionID();

    BacviewIdentifier getIdentifier();

    void setIdentifier(BacviewIdentifier identifier);

    String getDisplayName(Locale locale);

    void setDisplayName(Locale locale, String displayString);

    BacviewAlarmDef copy(Locale locale, ICEDef iceDef, OptionDef optionDef);

    void save();

    boolean delete();

    void update(Locale locale, String alarmId, String description, boolean isHorn);

    EquipmentDef getEquipment();

    void setResourceID(long resourceID);

    long getResourceID();

    void incrementEquipmentVersions();
}
