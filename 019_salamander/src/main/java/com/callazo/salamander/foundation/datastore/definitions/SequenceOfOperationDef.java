/*
 * Declares a sequence-of-operation text marked as spec or engineering by its Type, attached to an
 * ICE, an option or both through boxed Long ids, and named by a SequenceIdentifier. The text is
 * kept per locale and read raw, formatted for the editor, as HTML, or as a dom4j Element, and copy
 * re-targets it to a new ICE and option.
 */
package com.callazo.salamander.foundation.datastore.definitions;

import com.callazo.salamander.foundation.datastore.definitions.EquipmentDef;
import com.callazo.salamander.foundation.datastore.definitions.ICEDef;
import com.callazo.salamander.foundation.datastore.definitions.OptionDef;
import com.callazo.salamander.foundation.datastore.definitions.SequenceOfOperationDef;
import com.callazo.salamander.foundation.types.identifier.SequenceIdentifier;
import java.util.Locale;
import org.dom4j.Element;

/**
 * Definition of a library record; the members are those its database implementation
 * (SequenceOfOperationDefInstance) provides.
 */
public interface SequenceOfOperationDef extends Identifiable, EquipmentDescendant {
    /** Whether a sequence text is written for the specification or for engineering. */
    enum Type {
        /**
         * The constant names are lower case, so name() and valueOf use exactly the strings spec
         * and engineering.
         */
        spec,
        engineering
    }


    long getID();

    void setID(long id);

    String getDBTableName();

    Type getType();

    void setType(Type type);

    long getResourceID();

    void setResourceID(long resourceID);

    Long getOptionID();

    void setOptionID(Long optionID);

    OptionDef getOptionDef();

    void setOption(OptionDef optionDef);

    Long getICEID();

    void setICEID(Long iceID);

    void setICE(ICEDef ice);

    ICEDef getICE();

    SequenceIdentifier getIdentifier();

    void setIdentifier(SequenceIdentifier identifier);

    EquipmentDef getEquipment();

    void incrementEquipmentVersions();

    void save();

    boolean delete();

    /**
     * Same argument order as ProgramSpecDef.copy and IceHelpDef.copy: locale, then ICE, then
     * option.
     */
    SequenceOfOperationDef copy(Locale locale, ICEDef iceDef, OptionDef optionDef);

    String getSequenceText(Locale locale);

    void setSequenceText(Locale locale, String data);

    String getTextFormattedForEditor(Locale locale);

    String getSequenceHtml(Locale locale);

    Element getSequenceAsElement(Locale locale);
}
