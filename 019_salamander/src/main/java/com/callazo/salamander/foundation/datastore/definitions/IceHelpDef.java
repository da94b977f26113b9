/*
 * Declares localized help text attached to an ICE, an option, or both, referenced through boxed
 * Long ids. The text is read raw, formatted for the editor, as configuration HTML, or as a dom4j
 * Element, and copy re-targets it to a new ICE and option.
 */
package com.callazo.salamander.foundation.datastore.definitions;

import com.callazo.salamander.foundation.datastore.definitions.EquipmentDef;
import com.callazo.salamander.foundation.datastore.definitions.ICEDef;
import com.callazo.salamander.foundation.datastore.definitions.IceHelpDef;
import com.callazo.salamander.foundation.datastore.definitions.OptionDef;
import java.util.Locale;
import org.dom4j.Element;

/**
 * Definition of a library record; the members are those its database implementation
 * (ICEHelpDefInstance) provides.
 */
public interface IceHelpDef extends Identifiable, EquipmentDescendant {

    long getID();

    void setID(long id);

    String getDBTableName();

    /**
     * A boxed Long, unlike the primitive resource id, so the type admits an absent ICE; check for
     * null before unboxing.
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

    EquipmentDef getEquipment();

    void incrementEquipmentVersions();

    void save();

    boolean delete();

    IceHelpDef copy(Locale locale, ICEDef iceDef, OptionDef optionDef);

    String getHelpText(Locale locale);

    void setHelpText(Locale locale, String data);

    String getTextFormattedForEditor(Locale locale);

    String getConfigTextHtml(Locale locale);

    Element getTextAsElement(Locale locale);
}
