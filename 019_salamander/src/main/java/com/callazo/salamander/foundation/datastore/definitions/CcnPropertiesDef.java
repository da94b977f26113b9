/*
 * One set of CCN properties: table type and name, point name, data, picture type, hash code and
 * model, stored against an owner by a SAL table name and a SAL id. The nested CCNPropertyContainer
 * is the owner type that copy takes. It asks only for an id and a table name, the same pair that
 * Identifiable gives.
 */
package com.callazo.salamander.foundation.datastore.definitions;

import com.callazo.salamander.foundation.datastore.definitions.CcnPropertiesDef;
import com.callazo.salamander.foundation.datastore.definitions.EquipmentDef;

/**
 * Definition of a library record; the members are those its database implementation
 * (CcnPropertiesDefInstance) provides.
 */
public interface CcnPropertiesDef extends Identifiable, EquipmentDescendant {
    /** A definition (equipment, ICE or option) that can own CCN properties. */
    interface CCNPropertyContainer {
        long getID();

        String getDBTableName();
    }


    long getID();

    void setID(long id);

    String getDBTableName();

    /**
     * A String table name with a long id here, matching the two values that a CCNPropertyContainer
     * exposes.
     */
    String getSalTable();

    void setSalTable(String salTable);

    long getSalId();

    void setSalId(long salID);

    String getTableType();

    void setTableType(String tableType);

    String getTableName();

    void setTableName(String tableName);

    String getPointName();

    void setPointName(String pointName);

    String getData();

    void setData(String data);

    String getPicType();

    void setPicType(String picType);

    String getHashCode();

    void setHashCode(String hashCode);

    String getModel();

    void setModel(String model);

    EquipmentDef getEquipment();

    void incrementEquipmentVersions();

    CcnPropertiesDef copy(CcnPropertiesDef.CCNPropertyContainer propertyContainer);

    /**
     * Covers six of the text fields. salTable, salId and hashCode are changed only through their
     * own setters.
     */
    void update(String tableType, String tableName, String pointName, String data, String picType, String model);

    boolean isEmpty();

    boolean delete();

    void save();
}
