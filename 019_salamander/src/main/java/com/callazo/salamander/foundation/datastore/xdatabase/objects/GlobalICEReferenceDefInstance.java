/*
 * Links one equipment to a global ICE definition by storing the two ids and persisting the pair
 * through GlobalICEReferenceMapper. Both sides are looked up again from the database whenever they
 * are needed, so the object holds no loaded ICE or equipment. Deleting the link first collects the
 * i18n key usages recorded for this equipment on the ICE's logic, its graphics, and each option's
 * logic and graphics, deletes them, then removes the link row and bumps the equipment's version.
 * copy creates a new link from another equipment to the same ICE.
 */
package com.callazo.salamander.foundation.datastore.xdatabase.objects;

import com.callazo.green.addonsupport.xdatabase.DatabaseException;
import com.callazo.salamander.foundation.datastore.definitions.EquipmentDef;
import com.callazo.salamander.foundation.datastore.definitions.GlobalICEReferenceDef;
import com.callazo.salamander.foundation.datastore.definitions.GraphicDef;
import com.callazo.salamander.foundation.datastore.definitions.ICEDef;
import com.callazo.salamander.foundation.datastore.definitions.LogicDef;
import com.callazo.salamander.foundation.datastore.definitions.OptionDef;
import com.callazo.salamander.foundation.datastore.definitions.i18n.KeyUsageDef;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.EquipmentMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.GlobalICEReferenceMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.I18NKeyUsageMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.ICEMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.tables.SALCrossDatabase;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unused")
public class GlobalICEReferenceDefInstance implements GlobalICEReferenceDef {
    private SALCrossDatabase database;
    private long id;
    private long equipmentID;
    /**
     * Id of the linked ICEDef, set by setICEDef or setICEID and used by getICEDef to reload it.
     */
    private long globalIceReferenceID;

    public GlobalICEReferenceDefInstance(SALCrossDatabase database) {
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
        return database.globalICEReferenceTable.tableSchema.getName();
    }

    @Override
    public long getEquipmentID() {
        return equipmentID;
    }

    @Override
    public void setEquipmentID(long equipmentID) {
        this.equipmentID = equipmentID;
    }

    @Override
    public void setEquipmentDef(EquipmentDef equipmentDef) {
        equipmentID = equipmentDef.getID();
    }

    @Override
    public EquipmentDef getEquipmentDef() {
        return EquipmentMapper.findByID(database, equipmentID);
    }

    @Override
    public void setICEDef(ICEDef iceDef) {
        this.globalIceReferenceID = iceDef.getID();
    }

    @Override
    public void setICEID(long id) {
        this.globalIceReferenceID = id;
    }

    @Override
    public long getICEID() {
        return globalIceReferenceID;
    }

    @Override
    public ICEDef getICEDef() {
        return ICEMapper.findByID(database, globalIceReferenceID);
    }

    @Override
    public void save() {
        try {
            GlobalICEReferenceMapper.save(database, this);
        } catch (DatabaseException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public boolean delete() {
        boolean result = true;

        //delete i18n key usages
        ICEDef iceDef = getICEDef();
        // Usages are filtered by this equipment's id, so usages that other equipment records
        // against the same ICE are left in place.
        List<KeyUsageDef> referenceKeyUsages = new ArrayList<>();

        LogicDef iceLogic = iceDef.getLogic();
        // getEquipmentDef reloads the equipment for each query; only its id is used as the filter.
        if (iceLogic != null) referenceKeyUsages.addAll(I18NKeyUsageMapper.findByParentIDAndTableAndEquipment(
                database, iceLogic.getID(), iceLogic.getDBTableName(), getEquipmentDef().getID()));
        List<GraphicDef> graphicDefs = iceDef.getGraphicDefs();
        for (GraphicDef graphicDef : graphicDefs)
            referenceKeyUsages.addAll(I18NKeyUsageMapper.findByParentIDAndTableAndEquipment(
                    database, graphicDef.getID(), graphicDef.getDBTableName(), getEquipmentDef().getID()));
        // Each option adds its own logic and graphics. Example: an ICE with logic, two graphics
        // and one option having logic and one graphic makes five lookups.
        List<OptionDef> optionDefs = iceDef.getOptions();
        for (OptionDef optionDef : optionDefs) {
            LogicDef optionLogic = optionDef.getLogicDef();
            if (optionLogic != null) referenceKeyUsages.addAll(I18NKeyUsageMapper.findByParentIDAndTableAndEquipment(
                    database, optionLogic.getID(), optionLogic.getDBTableName(), getEquipmentDef().getID()));
            List<GraphicDef> optionGraphicDefs = optionDef.getGraphicDefs();
            for (GraphicDef graphicDef : optionGraphicDefs)
                referenceKeyUsages.addAll(I18NKeyUsageMapper.findByParentIDAndTableAndEquipment(
                        database, graphicDef.getID(), graphicDef.getDBTableName(), getEquipmentDef().getID()));
        }

        for (KeyUsageDef keyUsage : referenceKeyUsages) {
            // A failed key-usage delete does not stop the loop; the link is still deleted and only
            // the result becomes false.
            if (!keyUsage.delete()) {
                result = false;
            }
        }

        //delete the link
        try {
            // The link row is removed even when some key usages failed to delete.
            GlobalICEReferenceMapper.delete(database, id);
            // The version is bumped only after the delete succeeds; if the delete throws, no bump
            // happens and false is returned.
            getEquipmentDef().incrementVersion();
        } catch (DatabaseException e) {
            e.printStackTrace();
            result = false;
        }

        return result;
    }

    @Override
    public GlobalICEReferenceDef copy(EquipmentDef equipmentDef) {
        try {
            // The new link points at this link's ICE, reloaded by id; on a database failure the
            // error is printed and null is returned.
            return GlobalICEReferenceMapper.createGlobalICEReferenceDef(database, equipmentDef, getICEDef());
        } catch (DatabaseException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public String toString() {
        return "id=" + id +
                " equipmentID=" + equipmentID +
                " globalIceReferenceID=" + globalIceReferenceID;
    }

    @Override
    public boolean equals(Object object) {
        if (!(object instanceof GlobalICEReferenceDef))
            return false;
        GlobalICEReferenceDef otherObject = (GlobalICEReferenceDef) object;
        // Only the three ids are compared; the linked ICE and equipment contents play no part.
        return otherObject.getID() == id &&
                otherObject.getEquipmentID() == equipmentID &&
                otherObject.getICEID() == globalIceReferenceID;
    }
}
