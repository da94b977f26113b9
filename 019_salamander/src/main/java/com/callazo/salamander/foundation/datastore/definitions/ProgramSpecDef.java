/*
 * Declares a program specification text attached to an ICE, an option or both through boxed Long
 * ids, identified by a ProgramSpecIdentifier and tied to a resource. The text is read per locale
 * as plain text, formatted for the editor, or as a dom4j Element, and copy re-targets it to a new
 * ICE and option.
 */
package com.callazo.salamander.foundation.datastore.definitions;

import com.callazo.salamander.foundation.datastore.definitions.EquipmentDef;
import com.callazo.salamander.foundation.datastore.definitions.ICEDef;
import com.callazo.salamander.foundation.datastore.definitions.OptionDef;
import com.callazo.salamander.foundation.datastore.definitions.ProgramSpecDef;
import com.callazo.salamander.foundation.types.identifier.ProgramSpecIdentifier;
import java.util.Locale;
import org.dom4j.Element;

/**
 * Definition of a library record; the members are those its database implementation
 * (ProgramSpecDefInstance) provides.
 */
public interface ProgramSpecDef extends Identifiable, EquipmentDescendant {

    long getID();

    void setID(long ID);

    String getDBTableName();

    void save();

    boolean delete();

    ProgramSpecDef copy(Locale locale, ICEDef iceDef, OptionDef optionDef);

    Long getOptionID();

    void setOptionID(Long option);

    OptionDef getOptionDef();

    void setOption(OptionDef optionDef);

    /**
     * The getter returns a primitive long while setResourceID takes a boxed Long, unlike the long
     * setters of the other definitions.
     */
    long getResourceID();

    void setResourceID(Long resource);

    ProgramSpecIdentifier getIdentifier();

    void setIdentifier(ProgramSpecIdentifier identifier);

    Long getICEID();

    void setICEID(Long ice);

    void setICE(ICEDef iceDef);

    ICEDef getICE();

    void incrementEquipmentVersions();

    EquipmentDef getEquipment();

    String getText(Locale locale);

    void setText(Locale locale, String data);

    String getTextFormattedForEditor(Locale locale);

    Element getTextAsElement(Locale locale);
}
