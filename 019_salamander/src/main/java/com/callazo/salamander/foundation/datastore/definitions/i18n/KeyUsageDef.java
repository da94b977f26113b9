/*
 * Contract for a record linking a translation key to a parent row, named by table and id, and
 * optionally to equipment, with save, delete and copy onto a new parent.
 */
package com.callazo.salamander.foundation.datastore.definitions.i18n;

import com.callazo.salamander.foundation.datastore.definitions.EquipmentDef;
import com.callazo.salamander.foundation.datastore.definitions.EquipmentDescendant;
import com.callazo.salamander.foundation.datastore.definitions.Identifiable;

public interface KeyUsageDef {
    public long getID();
    public boolean delete();
    public void save();
    public void setParentTable(String table);
    public String getParentTable();
    public void setParentId(long id);
    public long getParentId();
    public Identifiable getParentObject() throws Exception;
    public EquipmentDef getEquipment();
    public void setEquipment(EquipmentDef equipmentDef);
    /**
     * The equipment ID is a boxed Long, unlike the primitive key and parent IDs, so it can hold
     * null.
     */
    public void setEquipmentID(Long id);
    public Long getEquipmentID();
    public void setKeyDef(KeyDef keyDef);
    public void setKeyID(long id);
    public long getKeyID();
    public KeyDef getKeyDef();
    public KeyUsageDef copy(long parentId, String parentTableName, EquipmentDef equipmentDef);
    public EquipmentDescendant getEquipmentDescendant();
}
