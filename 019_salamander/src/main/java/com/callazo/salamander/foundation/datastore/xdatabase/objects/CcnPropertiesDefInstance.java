/*
 * Holds one CCN properties record in memory and persists it through CCNPropertiesMapper against
 * the SALCrossDatabase given at construction. The record points at an owner row by salTable plus
 * salID. getEquipment resolves that owner to its equipment, either directly or through an ICE
 * category, ICE or option lookup. update and delete bump the owning equipment's version through
 * incrementEquipmentVersions, so an edit path that skips them leaves the version unchanged. update
 * deletes the record instead of saving it when every text field is null or empty.
 */
package com.callazo.salamander.foundation.datastore.xdatabase.objects;

import com.callazo.green.addonsupport.xdatabase.DatabaseException;
import com.callazo.salamander.foundation.datastore.definitions.CcnPropertiesDef;
import com.callazo.salamander.foundation.datastore.definitions.EquipmentDef;
import com.callazo.salamander.foundation.datastore.definitions.ICECategoryDef;
import com.callazo.salamander.foundation.datastore.definitions.ICEDef;
import com.callazo.salamander.foundation.datastore.definitions.OptionDef;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.CCNPropertiesMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.EquipmentMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.ICECategoryMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.ICEMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.OptionMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.tables.SALCrossDatabase;

import java.util.Objects;

public class CcnPropertiesDefInstance implements CcnPropertiesDef {

    /**
     * Shared by every lookup and mapper call. The table names that getEquipment routes on also
     * come from its schemas.
     */
    private SALCrossDatabase database;

    private long id;
    /**
     * Name of the table that owns this record. Together with salID it identifies the owner row,
     * and getEquipment picks its lookup by comparing this value with known table names.
     */
    public String salTable;
    public long salID;
    public String tableType;
    public String tableName;
    public String pointName;
    public String data;
    public String picType;
    public String hashCode;
    public String model;

    public CcnPropertiesDefInstance( SALCrossDatabase database ) {
        this.database = database;
    }

    @Override
    public long getID() {
        return id;
    }

    public void setID(long id) {
        this.id = id;
    }

    @Override
    public String getDBTableName() {
        // The name is read from the table schema, the same way getEquipment obtains the names it
        // compares salTable against.
        return database.ccnPropertiesTable.tableSchema.getName();
    }

    @Override
    public String getSalTable() {
        return salTable;
    }

    @Override
    public void setSalTable(String salTable) {
        this.salTable = salTable;
    }

    @Override
    public long getSalId() {
        return salID;
    }

    @Override
    public void setSalId(long salID) {
        this.salID = salID;
    }

    @Override
    public String getTableType() {
        return tableType;
    }

    @Override
    public void setTableType(String tableType) {
        this.tableType = tableType;
    }

    @Override
    public String getTableName() {
        return tableName;
    }

    @Override
    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    @Override
    public String getPointName() {
        return pointName;
    }

    @Override
    public void setPointName(String pointName) {
        this.pointName = pointName;
    }

    @Override
    public String getData() {
        return data;
    }

    @Override
    public void setData(String data) {
        this.data = data;
    }

    @Override
    public String getPicType() {
        return picType;
    }

    @Override
    public void setPicType(String picType) {
        this.picType = picType;
    }

    @Override
    public String getHashCode() {
        return hashCode;
    }

    @Override
    public void setHashCode(String hashCode) {
        this.hashCode = hashCode;
    }

    @Override
    public String getModel() {
        return model;
    }

    @Override
    public void setModel(String model) {
        this.model = model;
    }

    @Override
    public EquipmentDef getEquipment() {
        EquipmentDef equipmentDef = null;
        String salTable = getSalTable();
        // Routing by owner table: for the equipment table, salID is already the equipment ID. For
        // the ICE category and ICE tables, the owner is loaded first and its equipment is taken. A
        // null lookup result leaves equipmentDef null.
        if (database.equipmentTable.tableSchema.getName().equals(salTable)){
            equipmentDef = EquipmentMapper.findByID(database, salID);
        }
        else if (database.iceCategoryTable.tableSchema.getName().equals(salTable)){
            ICECategoryDef iceCategoryDef = ICECategoryMapper.findByID(database, salID);
            if (iceCategoryDef != null){
                equipmentDef = iceCategoryDef.getEquipment();
            }
        }
        else if (database.iceTable.tableSchema.getName().equals(salTable)){
            ICEDef iceDef = ICEMapper.findByID(database, salID);
            if (iceDef != null){
                equipmentDef = iceDef.getEquipment();
            }
        }
        else {
            // Any salTable that matches none of the three names above, including null, is treated
            // as an option and salID is looked up as an option ID.
            OptionDef optionDef = OptionMapper.findByID(database, salID);
            if (optionDef != null){
                equipmentDef = optionDef.getEquipment();
            }
        }
        return equipmentDef;
    }

    @Override
    public void incrementEquipmentVersions() {
        // When no owner or equipment is found there is nothing to bump, and the method does
        // nothing.
        EquipmentDef equpiment = getEquipment();
        if (equpiment != null){
            equpiment.incrementVersion();
        }
    }

    @Override
    public CcnPropertiesDef copy(CcnPropertiesDef.CCNPropertyContainer propertyContainer) {
        try {
            // The copy is attached to the container's table name and ID, not to this record's
            // owner. The content fields are carried over, but hashCode is not.
            return (CCNPropertiesMapper.createCcnPropertiesDef(database,
                    propertyContainer.getDBTableName(),
                    propertyContainer.getID(),
                    getTableType(),
                    getTableName(),
                    getPointName(),
                    getData(),
                    getPicType(),
                    getModel()));
        }
        catch(DatabaseException e){
            // On a database failure the stack trace is printed and null is returned, so callers
            // must check the result for null.
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public void update(String tableType, String tableName, String pointName, String data, String picType, String model) {
        // The comparison must run before the setters below. Afterwards every field would already
        // match the arguments, and no version would ever be bumped.
        if (shouldUpdateEquipmentVersion(tableType, tableName, pointName, data, picType, model)) {
            incrementEquipmentVersions();
        }
        setTableType(tableType);
        setTableName(tableName);
        setPointName(pointName);
        setData(data);
        setPicType(picType);
        setModel(model);

        //empty properties should be deleted instead of saved empty
        if (isEmpty()) {
            // delete also calls incrementEquipmentVersions, so a changed record that ends up empty
            // has its equipment version incremented by both steps.
            delete();
        }
        else {
            try {
                CCNPropertiesMapper.save(database, this);
            } catch (DatabaseException e) {
                // Unlike copy and delete, a save failure here is rethrown unchecked rather than
                // printed and swallowed.
                throw new RuntimeException(e);
            }
        }
    }

    // Only increment equipment version if one of the fields has actually changed
    private boolean shouldUpdateEquipmentVersion(String tableType, String tableName, String pointName, String data, String picType, String model) {
        // Objects.equals treats two nulls as equal, so null to null is no change, while null to
        // empty string counts as a change. hashCode is not compared because update never sets it.
        if (!Objects.equals(tableType, getTableType())) return true;
        if (!Objects.equals(tableName, getTableName())) return true;
        if (!Objects.equals(pointName, getPointName())) return true;
        if (!Objects.equals(data, getData())) return true;
        if (!Objects.equals(picType, getPicType())) return true;
        if (!Objects.equals(model, getModel())) return true;
        return false;
    }

    @Override
    public boolean isEmpty(){
        // The result starts as empty and flips on the first field that is neither null nor the
        // empty string; the else-if chain stops there. Whitespace-only text counts as content.
        // Example: all fields null except model "x" gives false.
        boolean isEmpty = true;

        if (getTableType() != null && !"".equalsIgnoreCase(getTableType())){
            isEmpty = false;
        }
        else if (getTableName() != null && !"".equalsIgnoreCase(getTableName())){
            isEmpty = false;
        }
        else if (getPointName() != null && !"".equalsIgnoreCase(getPointName())){
            isEmpty = false;
        }
        else if (getData() != null && !"".equalsIgnoreCase(getData())){
            isEmpty = false;
        }
        else if (getPicType() != null && !"".equalsIgnoreCase(getPicType())){
            isEmpty = false;
        }
        else if (getHashCode() != null && !"".equalsIgnoreCase(getHashCode())){
            // hashCode takes part in this check even though update does not set it, so a record
            // holding only a hash is kept.
            isEmpty = false;
        }
        else if (getModel() != null && !"".equalsIgnoreCase(getModel())){
            isEmpty = false;
        }

        return isEmpty;
    }

    @Override
    public boolean delete() {
        try {
            // Versions are bumped before the row is removed. If the removal then fails, the bump
            // has already happened, the trace is printed and false is returned.
            incrementEquipmentVersions();
            CCNPropertiesMapper.delete(database, this.id);
            return true;
        }
        catch(DatabaseException e){
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public void save(){
        try {
            CCNPropertiesMapper.save(database, this);
        } catch (DatabaseException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public String toString() {
        return "id=" + id +
                " salTable='" + salTable + '\'' +
                " salID=" + salID +
                " tableType='" + tableType + '\'' +
                " tableName='" + tableName + '\'' +
                " pointName='" + pointName + '\'' +
                " data='" + data + '\'' +
                " picType='" + picType + '\'' +
                " hashCode='" + hashCode + '\'' +
                " model='" + model + '\'';
    }

    @Override
    public boolean equals(Object object) {
        if (!(object instanceof CcnPropertiesDef)) return false;
        CcnPropertiesDef otherObject = (CcnPropertiesDef) object;
        // All ten fields are compared, while hashCode uses only id and salID. Objects that are
        // equal here therefore always share a hash code.
        return otherObject.getID() == id &&
                SALDefinitionUtility.areEqual(otherObject.getSalTable(), salTable) &&
                otherObject.getSalId() == salID &&
                SALDefinitionUtility.areEqual(otherObject.getTableType(), tableType) &&
                SALDefinitionUtility.areEqual(otherObject.getTableName(), tableName) &&
                SALDefinitionUtility.areEqual(otherObject.getPointName(), pointName) &&
                SALDefinitionUtility.areEqual(otherObject.getData(), data) &&
                SALDefinitionUtility.areEqual(otherObject.getPicType(), picType) &&
                SALDefinitionUtility.areEqual(otherObject.getHashCode(), hashCode) &&
                SALDefinitionUtility.areEqual(otherObject.getModel(), model);
    }

    @Override
    public int hashCode() {
        // Example: id 2 and salID 5 give 31*2 + 5 = 67.
        return 31 * Long.hashCode(id) + Long.hashCode(salID);
    }
}
