/*
 * Holds one I18N key usage row, which ties a key ID to the record that uses it and optionally to
 * an equipment ID. The using record is named by a parent table name and a parent ID. The parent is
 * resolved by comparing parentTable with the logic and graphic table names of the shared
 * SALCrossDatabase and calling the matching mapper. copy recreates the usage for a new parent with
 * the same key, and save and delete go through I18NKeyUsageMapper.
 */
package com.callazo.salamander.foundation.datastore.xdatabase.objects;

import com.callazo.green.addonsupport.xdatabase.DatabaseException;
import com.callazo.salamander.foundation.datastore.definitions.EquipmentDef;
import com.callazo.salamander.foundation.datastore.definitions.EquipmentDescendant;
import com.callazo.salamander.foundation.datastore.definitions.Identifiable;
import com.callazo.salamander.foundation.datastore.definitions.i18n.KeyDef;
import com.callazo.salamander.foundation.datastore.definitions.i18n.KeyUsageDef;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.EquipmentMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.GraphicMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.I18NKeyMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.I18NKeyUsageMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.LogicMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.tables.SALCrossDatabase;

/**
 * Implements the KeyUsageDef interface. Reflects a single row from the
 * I18N Key Usage table in the cross-database.
 */
public class KeyUsageDefInstance implements KeyUsageDef {
    private SALCrossDatabase database;
    private long id;
    /**
     * Table name matched against the logic and graphic table schemas by getParentObject and
     * getEquipmentDescendant.
     */
    private String parentTable;
    private long parentID;
    private long i18nKeyID;
    /**
     * Nullable; null makes getEquipment return null without a lookup.
     */
    private Long equipmentID;

    public KeyUsageDefInstance(SALCrossDatabase database){
        this.database = database;
    }

	public long getID() {
		return id;
	}

    public void setID(long id){
        this.id = id;
    }

	public String getParentTable() {
		return parentTable;
	}

	public void setParentTable(String parentTable) {
		this.parentTable = parentTable;
	}

	public long getParentId() {
		return parentID;
	}

	public void setParentId(long parentID) {
		this.parentID = parentID;
	}

	/**
	 * A table name other than logic or graphic yields null here, whereas getEquipmentDescendant
	 * throws for the same input.
	 */
	public Identifiable getParentObject() throws Exception {
		// equals is called on the schema name, so a null parentTable matches neither table instead
		// of throwing.
		if(database.logicTable.tableSchema.getName().equals(this.parentTable) ){
			return LogicMapper.findByID(database, parentID);
		}else if(database.graphicTable.tableSchema.getName().equals(this.parentTable)){
			return GraphicMapper.findByID(database, parentID);
		}
		return null;
	}

	public long getKeyID() {
		return i18nKeyID;
	}

	public void setKeyID(long id) {
		this.i18nKeyID = id;
	}

	public void setKeyDef(KeyDef keyDef){
		this.i18nKeyID = keyDef.getID();
	}

	public KeyDef getKeyDef(){
		return I18NKeyMapper.findByID(database, this.i18nKeyID);
	}

    public Long getEquipmentID() {
        return equipmentID;
    }

    public void setEquipmentID(Long equipmentID) {
        this.equipmentID = equipmentID;
    }

	public EquipmentDef getEquipment(){
		if(equipmentID == null){
			return null;
		}
		return EquipmentMapper.findByID(database, equipmentID);
	}

	public void setEquipment(EquipmentDef equipmentDef) {
        this.equipmentID = equipmentDef.getID();
    }

	public void save(){
        try {
            I18NKeyUsageMapper.save(database, this);
        } catch (DatabaseException e) {
            // save rethrows unchecked, while delete and copy print the trace and signal failure by
            // false or null.
            throw new RuntimeException(e);
        }
    }

    public boolean delete() {
        try {
            I18NKeyUsageMapper.delete(database, this.id);
            return true;
        } catch (DatabaseException e) {
            e.printStackTrace();
        }
        return false;
    }

    public KeyUsageDef copy(long parentID, String parentTable, EquipmentDef equipmentDef) {
		KeyUsageDef keyUsageDef = null;
		try{
			// The new usage points at the same key, resolved here through getKeyDef; on
			// DatabaseException the trace is printed and null is returned.
			keyUsageDef = I18NKeyUsageMapper.createKeyUsageDef(database, parentID, parentTable, equipmentDef, getKeyDef());
		}catch (DatabaseException e){
            e.printStackTrace();
        }
        return keyUsageDef;
    }

	public EquipmentDescendant getEquipmentDescendant() {
        String parentTable = getParentTable();
        if(database.logicTable.tableSchema.getName().equals(parentTable)){
            return LogicMapper.findByID(database, getParentId());
        }else if(database.graphicTable.tableSchema.getName().equals(parentTable)){
            return GraphicMapper.findByID(database, getParentId());
        }
        // Any other parent table fails loudly, with the table name in the message.
        throw new RuntimeException("Object type '" + parentTable + "' is not currently supported in KeyUsageDefJLF.getParentObject()");
    }

    public String toString(){
        return      "id="                + id +
					" parentTable='"     + parentTable + '\'' +
					" parentID="         + parentID +
					" i18nKeyID="         + i18nKeyID +
					" equipmentID="      + equipmentID;
    }

    public boolean equals(Object object){
        if(!(object instanceof KeyUsageDef)){
            return false;
        }
        KeyUsageDef otherObject = (KeyUsageDef) object;
        // Compares all five column values; the nullable equipment ID and the table name go through
        // areEqual.
        return  otherObject.getID() == this.id &&
                otherObject.getParentId() == this.parentID &&
                SALDefinitionUtility.areEqual(otherObject.getEquipmentID(), this.equipmentID) &&
                otherObject.getKeyID() == this.i18nKeyID &&
                SALDefinitionUtility.areEqual(otherObject.getParentTable(), this.parentTable);
    }
}
