/*
 * Declares a typed link between two ICE definitions, each end held as an id and as an object, with
 * the type as a free string. copy takes both new ends, so copying a link needs the new from and to
 * ICE definitions.
 */
package com.callazo.salamander.foundation.datastore.definitions;

import com.callazo.salamander.foundation.datastore.definitions.EquipmentDef;
import com.callazo.salamander.foundation.datastore.definitions.ICEDef;
import com.callazo.salamander.foundation.datastore.definitions.LinkDef;

/**
 * Definition of a library record; the members are those its database implementation
 * (LinkDefInstance) provides.
 */
public interface LinkDef extends Identifiable, EquipmentDescendant {

    long getID();

    void setID(long id);

    String getDBTableName();

    long getLinkFromID();

    void setLinkFromID(long fromICEID);

    void setLinkFrom(ICEDef fromICE);

    ICEDef getLinkFrom();

    long getLinkToID();

    void setLinkToID(long toICEID);

    void setLinkTo(ICEDef toICE);

    ICEDef getLinkTo();

    /**
     * The type is an unconstrained String here, unlike the enum types of SequenceOfOperationDef
     * and TemplateDef.
     */
    String getType();

    void setType(String type);

    EquipmentDef getEquipment();

    void incrementEquipmentVersions();

    void save();

    boolean delete();

    LinkDef copy(ICEDef linkFrom, ICEDef linkTo);
}
