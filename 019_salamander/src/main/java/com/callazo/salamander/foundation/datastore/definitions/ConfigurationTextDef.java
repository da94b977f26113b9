/*
 * A configuration text of an equipment definition: text per locale with a resource id and an
 * identifier, optionally tied to an ICE and to an option. The text is read raw, formatted for an
 * editor, or as a dom4j Element. ConfigurationTextExporter hands getConfigurationText to
 * TextExportSupport, which writes the text for each locale.
 */
package com.callazo.salamander.foundation.datastore.definitions;

import com.callazo.salamander.foundation.datastore.definitions.ConfigurationTextDef;
import com.callazo.salamander.foundation.datastore.definitions.EquipmentDef;
import com.callazo.salamander.foundation.datastore.definitions.ICEDef;
import com.callazo.salamander.foundation.datastore.definitions.OptionDef;
import com.callazo.salamander.foundation.types.identifier.ConfigurationTextIdentifier;
import java.util.Locale;
import org.dom4j.Element;

/**
 * Definition of a library record; the members are those its database implementation
 * (ConfigurationTextDefInstance) provides.
 */
public interface ConfigurationTextDef extends Identifiable, EquipmentDescendant {

    long getID();

    void setID(long id);

    String getDBTableName();

    /**
     * The ICE and option ids are boxed Long values with Long setters, so either link can be held
     * as null.
     */
    Long getICEID();

    void setICEID(Long iceID);

    ICEDef getICE();

    void setICE(ICEDef ice);

    Long getOptionID();

    void setOptionID(Long optionID);

    OptionDef getOptionDef();

    void setOption(OptionDef optionDef);

    long getResourceID();

    void setResourceID(long resourceID);

    ConfigurationTextIdentifier getIdentifier();

    void setIdentifier(ConfigurationTextIdentifier identifier);

    EquipmentDef getEquipment();

    void incrementEquipmentVersions();

    void save();

    boolean delete();

    /**
     * Unlike the BACview screen and text copies, this copy takes no equipment definition, only a
     * locale, an ICE and an option.
     */
    ConfigurationTextDef copy(Locale locale, ICEDef iceDef, OptionDef optionDef);

    String getConfigurationText(Locale locale);

    void setConfigurationText(Locale locale, String data);

    String getTextFormattedForEditor(Locale locale);

    Element getTextAsElement(Locale locale);
}
