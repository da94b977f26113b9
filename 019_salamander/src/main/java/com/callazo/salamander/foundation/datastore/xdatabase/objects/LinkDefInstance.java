/*
 * Holds one link row between two ICEs, stored as source and target ICE IDs plus a type string, and
 * resolves either end through ICEMapper against the shared SALCrossDatabase. The equipment
 * affected by a link is taken from the target ICE. Deleting the link bumps that equipment's
 * version before the row is removed. copy creates a new link of the same type between the given
 * ICEs, and toString looks up both ICEs to print their English display names and reference names.
 */
package com.callazo.salamander.foundation.datastore.xdatabase.objects;

import com.callazo.green.addonsupport.xdatabase.DatabaseException;
import com.callazo.salamander.foundation.datastore.definitions.EquipmentDef;
import com.callazo.salamander.foundation.datastore.definitions.ICEDef;
import com.callazo.salamander.foundation.datastore.definitions.LinkDef;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.ICEMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.LinkMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.tables.SALCrossDatabase;

import java.util.Locale;

/**
 * Implements the LinkDef interface. Reflects a single row from the
 * Link table in the cross-database.
 */
public class LinkDefInstance implements LinkDef {
    private SALCrossDatabase database;
    private long id;
    private long linkFromIceID;
    /**
     * Target end; getEquipment derives the equipment from this side only.
     */
    private long linkToIceID;
    private String type;


    public LinkDefInstance(SALCrossDatabase database){
        this.database = database;
    }

    public long getID() {
        return id;
    }

    public void setID(long id){
        this.id = id;
    }

    public String getDBTableName() {
        return database.linkTable.tableSchema.getName();
    }

    public long getLinkFromID() {
        return linkFromIceID;
    }

    public void setLinkFromID(long fromICEID) {
        this.linkFromIceID = fromICEID;
    }

    public void setLinkFrom(ICEDef fromICE) {
        this.linkFromIceID = fromICE.getID();
    }

    public ICEDef getLinkFrom() {
        return ICEMapper.findByID(database, this.linkFromIceID);
    }

    public long getLinkToID() {
        return linkToIceID;
    }

    public void setLinkToID(long toICEID) {
        this.linkToIceID = toICEID;
    }

    public void setLinkTo(ICEDef toICE) {
        this.linkToIceID = toICE.getID();
    }

    public ICEDef getLinkTo() {
        return ICEMapper.findByID(database, this.linkToIceID);
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public EquipmentDef getEquipment() {
        ICEDef linkTo = getLinkTo();
        // A target ICE that no longer resolves yields null equipment.
        return linkTo != null ? linkTo.getEquipment() : null;
    }

    public void incrementEquipmentVersions() {
        getEquipment().incrementVersion();
    }

    public void save(){
        try {
            LinkMapper.save(database, this);
        } catch (DatabaseException e) {
            throw new RuntimeException(e);
        }
    }

    public boolean delete() {
        try{
            // Versions are bumped before the row is deleted, and null equipment skips the bump; if
            // the delete then throws, the bump stays and false is returned.
            EquipmentDef equipmentDef = getEquipment();
            if(equipmentDef != null){
                equipmentDef.incrementVersion();
            }
            LinkMapper.delete(database, id);
            return true;
        }catch (DatabaseException e){
            e.printStackTrace();
        }
        return false;
    }

    public LinkDef copy(ICEDef linkFrom, ICEDef linkTo) {
        LinkDef linkDef = null;
        try{
            // Only the type is carried over, and both ends come from the arguments; on
            // DatabaseException the trace is printed and null is returned.
            linkDef = LinkMapper.createLinkDef(database, linkFrom, linkTo, getType());
        }catch (DatabaseException e){
            e.printStackTrace();
        }
        return linkDef;
    }

    public String toString(){
        StringBuilder builder = new StringBuilder();
        builder.append("id=").append(id);
        builder.append(" FROM: ICE ID=").append(linkFromIceID);
        // Each end is looked up through ICEMapper, so toString queries the database; an end that
        // does not resolve prints only its ID.
        ICEDef linkFrom = getLinkFrom();
        if (linkFrom != null) {
            // Display names are always taken in English, whatever the caller's locale, and are
            // quoted through getCorrectlyQuotedString.
            String fromICEName = SALDefinitionUtility.getCorrectlyQuotedString(linkFrom.getDisplayName(Locale.ENGLISH));
            String fromICEReferenceName = linkFrom.getReferenceName();
            builder.append(' ').append(fromICEName).append(" (").append(fromICEReferenceName).append(')');
        }
        builder.append(" TO: ICE ID=").append(linkToIceID);
        ICEDef linkTo = getLinkTo();
        if (linkTo != null) {
            String toICEName = SALDefinitionUtility.getCorrectlyQuotedString(linkTo.getDisplayName(Locale.ENGLISH));
            String toICEReferenceName = linkTo.getReferenceName();
            builder.append(' ').append(toICEName).append(" (").append(toICEReferenceName).append(')');
        }
        builder.append(" type=").append(SALDefinitionUtility.getCorrectlyQuotedString(type));
        return builder.toString();
    }

    public boolean equals(Object object){
        if(!(object instanceof LinkDef)){
            return false;
        }
        LinkDef otherObject = (LinkDef) object;
        // Two links match when ID, both ends and type agree; a null type is handled by areEqual.
        return  otherObject.getID() == this.id && otherObject.getLinkFromID() == this.linkFromIceID &&
                otherObject.getLinkToID() == this.linkToIceID && SALDefinitionUtility.areEqual(otherObject.getType(), this.type);
    }
}
