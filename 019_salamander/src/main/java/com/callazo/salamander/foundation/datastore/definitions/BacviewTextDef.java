/*
 * A BACview text: text per locale shown on one BACview screen, belonging to an equipment
 * definition, and optionally tied to an ICE and to an option. The text can be read raw, as HTML or
 * as a dom4j Element for a locale. BacviewTextExporter reads the raw text of the default locale
 * and wraps it in a "div".
 */
package com.callazo.salamander.foundation.datastore.definitions;

import com.callazo.salamander.foundation.datastore.definitions.BacviewScreenDef;
import com.callazo.salamander.foundation.datastore.definitions.BacviewTextDef;
import com.callazo.salamander.foundation.datastore.definitions.EquipmentDef;
import com.callazo.salamander.foundation.datastore.definitions.ICEDef;
import com.callazo.salamander.foundation.datastore.definitions.OptionDef;
import com.callazo.salamander.foundation.types.identifier.BacviewIdentifier;
import java.util.Locale;
import org.dom4j.Element;

/**
 * Definition of a library record; the members are those its database implementation
 * (BacviewTextDefInstance) provides.
 */
public interface BacviewTextDef extends Identifiable, EquipmentDescendant {

    long getID();

    void setID(long id);

    String getDBTableName();

    /**
     * The ICE id, the option id and the equipment id are boxed Long values with Long setters, so
     * each can be held as null.
     */
    Long getICEID();

    void setICEID(Long iceID);

    void setICE(ICEDef ice);

    ICEDef getICE();

    Long getOptionID();

    void setOptionID(Long optionID);

    OptionDef getOptionDef();

    void setOption(OptionDef optionDef);

    long getResourceID();

    void setResourceID(long resourceID);

    /**
     * Most definitions here keep the equipment id as a primitive long, but this one is a boxed
     * Long.
     */
    Long getEquipmentID();

    void setEquipmentID(Long equipmentID);

    void setEquipment(EquipmentDef equipmentDef);

    EquipmentDef getEquipment();

    long getBacviewScreenID();

    void setBacviewScreenID(long bacviewScreenID);

    BacviewScreenDef getBacviewScreen();

    void setBacviewScreen(BacviewScreenDef bacviewScreenDef);

    BacviewIdentifier getIdentifier();

    void setIdentifier(BacviewIdentifier identifier);

    void save();

    boolean delete();

    /**
     * copy takes a locale along with the target equipment, ICE and option definitions, so all
     * three owners of the copy are given in one call.
     */
    BacviewTextDef copy(Locale locale, EquipmentDef equipmentDef, ICEDef iceDef, OptionDef optionDef);

    void incrementEquipmentVersions();

    String getBacviewText(Locale locale);

    void setBacviewText(Locale locale, String data);

    String getBacviewHtml(Locale locale, boolean addOnClickHandlers);

    Element getBacviewAsElement(Locale locale);

    String getScreenName(Locale locale);
}
