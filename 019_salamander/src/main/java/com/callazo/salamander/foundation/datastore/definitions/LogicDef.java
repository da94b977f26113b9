/*
 * Describes a logic record owned by an equipment definition: raw byte data, a symbol name, a Type
 * and a LogicIdentifier, optionally tied to an ICE and an option. Relations are exposed both as
 * objects and as boxed IDs, in the same shape as GraphicDef.
 */
package com.callazo.salamander.foundation.datastore.definitions;

import com.callazo.salamander.foundation.types.identifier.LogicIdentifier;

public interface LogicDef extends EquipmentDescendant, Identifiable {
    String TABLE_NAME = "logic";

    /**
     * Has one constant, logicsymbol, which is the only non-null value a Type can hold.
     */
    enum Type {
        logicsymbol
    }

    long getID();

    void update(String symbolName, Type type);
    void update(String symbolName, Type type, String comment);
    boolean delete();
    void save();

    void setEquipment(final EquipmentDef equipmentDef);

    void setEquipmentID(final Long equipmentID);

    Long getEquipmentID();

    EquipmentDef getEquipment();

    byte[] getData();

    void setData(final byte[] data);

    void incrementEquipmentVersions();

    /**
     * Takes the target equipment, ICE and ancestor option, the same parameters as GraphicDef.copy.
     */
    LogicDef copy(EquipmentDef newEQDef, ICEDef iceDef, OptionDef AncestorOption);

    Type getType();

    /** @noinspection UnusedDeclaration*/
    void setType(final Type type);

    OptionDef getOption();

    void setOption(final OptionDef option);

    void setOptionID(final Long optionID);

    Long getOptionID();

    String getSymbolName();

    void setSymbolName(final String symbolName);

    LogicIdentifier getIdentifier();

    void setIdentifier(final LogicIdentifier identifier);

    void setICE(final ICEDef ice);

    void setICEID(final Long iceID);

    Long getICEID();

    ICEDef getICE();

    /** @noinspection UnusedDeclaration*/
    void processInternationalizedResources();

    void setComment(String comment);

    void setParentID(long parentID);

    void setParentName(String name);

    String getParentName();

    void setSourceID(String id);
}
