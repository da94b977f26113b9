/*
 * Describes a graphic record owned by an equipment definition: raw byte data, a symbol name, a
 * large-size flag and a GraphicIdentifier, optionally tied to an ICE and an option. Each relation
 * is reachable both as an object and as a boxed ID, and copy takes the target equipment, ICE and
 * ancestor option.
 */
package com.callazo.salamander.foundation.datastore.definitions;

import com.callazo.salamander.foundation.types.identifier.GraphicIdentifier;

public interface GraphicDef extends EquipmentDescendant, Identifiable {
    long getID();

    boolean delete();

    GraphicDef copy(EquipmentDef newEQDef, ICEDef iceDef, OptionDef AncestorOption);

    String getDBTableName();

    OptionDef getOption();

    void setOption(final OptionDef option);

    /**
     * A boxed Long, so null can be passed here, unlike the primitive long returned by getID.
     */
    void setOptionID(final Long optionID);

    Long getOptionID();

    byte[] getData();

    void setData(final byte[] data);

    String getSymbolName();

    void setSymbolName(final String symbolName);

    boolean isLargeSize();

    void setIsLargeSize(final boolean isLargeSize);

    GraphicIdentifier getIdentifier();

    void setIdentifier(GraphicIdentifier savedIdentifier);

    void setICE(final ICEDef ice);

    void setICEID(final Long iceID);

    Long getICEID();

    ICEDef getICE();

    void setEquipment(final EquipmentDef equipmentDef);

    void setEquipmentID(final Long equipmentID);

    Long getEquipmentID();

    EquipmentDef getEquipment();

    void incrementEquipmentVersions();

    void processInternationalizedResources();

    void setComment(String comment);

    void setParentID(long parentID);

    void setParentName(String name);

    String getParentName();

    void setSourceID(String id);

    void update(String symbolName, boolean isLargeSize);
    void update(String symbolName, boolean isLargeSize, String comment);
    void save();
}
