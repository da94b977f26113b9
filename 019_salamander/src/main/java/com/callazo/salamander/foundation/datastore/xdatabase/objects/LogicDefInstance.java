/*
 * Holds one logic row in memory and writes it back through the mappers. Each edit also bumps the
 * version of the owning equipment, and the row keeps a source-control history in step with its
 * edits. The row points to its owner by an option id, an ICE id or an equipment id. getEquipment
 * checks them in that order, and the same order drives version bumps, the choice of history parent
 * and copy comments. The three-argument update stages history fields, which save writes once and
 * then clears. Delete and copy also carry along the internationalization key usages that point at
 * this row.
 */
package com.callazo.salamander.foundation.datastore.xdatabase.objects;

import com.callazo.green.addonsupport.xdatabase.DatabaseException;
import com.callazo.green.common.salamander.EquipmentVersionHandler;
import com.callazo.green.common.salamander.i18n.SymbolLocalizer;
import com.callazo.salamander.foundation.datastore.definitions.EquipmentDef;
import com.callazo.salamander.foundation.datastore.definitions.GlobalICEReferenceDef;
import com.callazo.salamander.foundation.datastore.definitions.ICEDef;
import com.callazo.salamander.foundation.datastore.definitions.LogicDef;
import com.callazo.salamander.foundation.datastore.definitions.OptionDef;
import com.callazo.salamander.foundation.datastore.definitions.SourceControlDef;
import com.callazo.salamander.foundation.datastore.definitions.i18n.KeyDef;
import com.callazo.salamander.foundation.datastore.definitions.i18n.KeyUsageDef;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.EquipmentMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.I18NKeyMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.I18NKeyUsageMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.ICEMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.LogicMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.OptionMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.SourceControlMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.tables.SALCrossDatabase;
import com.callazo.salamander.foundation.types.identifier.LogicIdentifier;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

@SuppressWarnings("Duplicates")
public class LogicDefInstance implements LogicDef
{
    /**
     * Handle used for every mapper call and table-name lookup. It is bound once, in the
     * constructor.
     */
    private SALCrossDatabase database;
    private long id;
    /**
     * The three owner ids are nullable. Because getEquipment and update test them in the order
     * option, ICE, equipment, the option id wins when more than one is set.
     */
    private Long iceID;
    private Long optionID;
    private Long equipmentID;
    private Type type;
    private String symbolName;
    private byte[] data;
    private LogicIdentifier identifier;
    /**
     * Staged history fields: update or the setters fill them, and saveSourceControl consumes and
     * resets them. A non-null parent_name is what marks a history entry as pending.
     */
    private String comment;
    private long parent_id;
    private String parent_name;
    private String source_id;


    /**
     * Only the database is bound here. Every other field keeps its Java default until a setter
     * runs, so parent_id starts at 0 and parent_name at null.
     */
    public LogicDefInstance(SALCrossDatabase database) {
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
        // The logic table name comes from the schema. Key usages are filed under the same name, so
        // lookups in delete, copy and processInternationalizedResources match.
        return database.logicTable.tableSchema.getName();
    }

    @Override
    public Long getICEID() {
        return iceID;
    }

    @Override
    public void setICEID(Long iceID) {
        this.iceID = iceID;
    }

    @Override
    public void setICE(ICEDef ice) {
        // Only the id is kept. getICE fetches the record again on every call.
        iceID = ice.getID();
    }

    @Override
    public ICEDef getICE() {
        return ICEMapper.findByID(database, iceID);
    }

    @Override
    public Type getType() {
        return type;
    }

    @Override
    public void setType(Type type) {
        this.type = type;
    }

    @Override
    public String getSymbolName() {
        return symbolName;
    }

    @Override
    public void setSymbolName(String symbolName) {
        this.symbolName = symbolName;
    }

    @Override
    public byte[] getData() {
        return data;
    }

    @Override
    public void setData(byte[] data) {
        this.data = data;
    }

    @Override
    public Long getOptionID() {
        return optionID;
    }

    @Override
    public void setOptionID(Long optionID) {
        this.optionID = optionID;
    }

    @Override
    public OptionDef getOption() {
        return OptionMapper.findByID(database, optionID);
    }

    @Override
    public void setOption(OptionDef optionDef) {
        optionID = optionDef.getID();
    }

    @Override
    public Long getEquipmentID() {
        return equipmentID;
    }

    @Override
    public void setEquipmentID(Long equipmentID) {
        this.equipmentID = equipmentID;
    }

    @Override
    public void setEquipment(EquipmentDef equipment) {
        equipmentID = equipment.getID();
    }

    /**
     * Example: with optionID 7 and equipmentID 3, the equipment comes from option 7, not from
     * record 3. The direct equipment id is used only when both the option and ICE ids are null,
     * and the method returns null when all three are null.
     */
    @Override
    public EquipmentDef getEquipment() {
        if (optionID != null) {
            return getOption().getEquipment();
        } else if (iceID != null) {
            return getICE().getEquipment();
        } else {
            if(equipmentID != null) {
                return EquipmentMapper.findByID(database, equipmentID);
            }
            return null;
        }
    }

    @Override
    public LogicIdentifier getIdentifier() {
        return identifier;
    }

    @Override
    public void setIdentifier(LogicIdentifier identifier) {
        this.identifier = identifier;
    }

    @Override
    public void setComment(String comment) {
        this.comment = comment;
    }

    @Override
    public void setParentID(long parent_id) {
        this.parent_id = parent_id;
    }

    @Override
    public void setParentName(String parent_name) {
        this.parent_name = parent_name;
    }

    @Override
    public String getParentName() {
        return parent_name;
    }

    @Override
    public void setSourceID(String sourceID) {
        this.source_id = sourceID;
    }

    /**
     * The change check runs before the setters overwrite the old values; run afterwards, it would
     * always see no change. No history entry is staged here, so save writes history only if one
     * was staged earlier.
     */
    @Override
    public void update(String symbolName, Type type) {
        boolean shouldUpdateEquipmentVersion = shouldUpdateEquipmentVersion(symbolName, type);
        if (shouldUpdateEquipmentVersion) {
            incrementEquipmentVersions();
        }

        setSymbolName(symbolName);
        setType(type);

        save();
    }

    /**
     * Does the same version check as the two-argument update, then stages a history entry. Its
     * parent is the owning option, ICE or equipment, picked in that order, and its source id is
     * the identifier's string. With no owner id set, the comment is stored but no new entry is
     * staged.
     */
    @Override
    public void update(String symbolName, Type type, String comment) {
        boolean shouldUpdateEquipmentVersion = shouldUpdateEquipmentVersion(symbolName, type);
        if (shouldUpdateEquipmentVersion) {
            incrementEquipmentVersions();
        }

        setSymbolName(symbolName);
        setType(type);

        setComment(comment);
        if (getOptionID() != null) {
            setSourceID(getIdentifier().toString());
            setParentID(getOptionID());
            // For an option parent, the table name comes from the option object. ICE and equipment
            // parents use the schema names on the database.
            setParentName(getOption().getDBTableName());
        }
        else if (getICEID() != null) {
            setSourceID(getIdentifier().toString());
            setParentID(getICEID());
            setParentName(database.iceTable.tableSchema.getName());
        }
        else if (getEquipmentID() != null) {
            setSourceID(getIdentifier().toString());
            setParentID(getEquipmentID());
            setParentName(database.equipmentTable.tableSchema.getName());
        }
        save();
    }

    /**
     * A change to either the symbol name or the type counts as a version-worthy edit; data and
     * comment are not compared. Example: renaming "A" to "B" with the same type returns true,
     * while the same name and type returns false. The incoming name must be non-null, since equals
     * is called on it.
     */
    private boolean shouldUpdateEquipmentVersion(String symbolName, Type type) {
        if (!(symbolName.equals(getSymbolName()))) {
            return true;
        }
        if (type != getType()) {
            return true;
        }
        return false;
    }

    /**
     * The source-control entry is written before the logic row. If it throws, the logic row is not
     * saved. The exception is rethrown unchecked, so callers learn that the save failed.
     */
    @Override
    public void save() {
        try {
            saveSourceControl();
            LogicMapper.save(database, this);
        }
        catch (DatabaseException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Writes a history entry only when parent_name is set. The entry records the symbol name, the
     * current user and the full data bytes under the staged parent and source id. The staged
     * fields are then reset (parent_id to -1), so a second save with nothing new staged writes no
     * duplicate entry. If the create call throws, the fields stay staged and the next save tries
     * again.
     */
    public void saveSourceControl() throws DatabaseException {
        if (parent_name != null) {
            SourceControlMapper.createSourceControlDef(database, parent_id, parent_name,
                    SourceControlDef.Type.Logic, source_id, database.getCurrentUserName(), comment, symbolName, data);
            comment = null;
            parent_id = -1;
            parent_name = null;
            source_id = null;
        }
    }

    @Override
    public boolean delete() {
        // Increment the version of the equipment that contains this logic, either directly
        // or through the option or ICE record that contains it.
        incrementEquipmentVersions();

        // find and delete any key usage definitions referenced by this logic
        List<KeyUsageDef> keyUsageDefs = I18NKeyUsageMapper.findByParentIDAndTable(database, getID(), database.logicTable.tableSchema.getName());
        // Usages are found by this row's id and the logic table name, the same pair
        // processInternationalizedResources writes them with.
        for(KeyUsageDef keyUsageDef : keyUsageDefs){
            keyUsageDef.delete();
        }

        try {
            // The row delete comes last. A DatabaseException here is printed and reported as
            // false, after the version bump and the key usage deletes have already run.
            LogicMapper.delete(database, id);
            return true;
        } catch (DatabaseException e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public void incrementEquipmentVersions() {
        EquipmentDef equipment = getEquipment();
        if(equipment != null) {
            equipment.incrementVersion();
        }
    }

    /**
     * Creates a new logic row holding this row's data, symbol name, type and identifier under
     * whichever given parents are non-null. Its history comment says where it was copied from.
     * Returns null if the create throws.
     */
    @Override
    public LogicDef copy(EquipmentDef equipmentDef, ICEDef iceDef, OptionDef optionDef) {
        byte[] data = getData();
        String comment = getCopySourceControlComment();

        try {
            LogicDef newLogicDef = LogicMapper.createLogicDef(this.database, data, comment, getSymbolName(),
                    optionDef, equipmentDef, getType(), iceDef, getIdentifier());

            // If this logic def contains internationalized content, make a copy of the key usage defs
            List<KeyUsageDef> keyUsageDefs = I18NKeyUsageMapper.findByParentIDAndTable(database, getID(), getDBTableName());
            // Key usages are copied only when this row has some. The copy needs an equipment, so a
            // null equipmentDef is filled from the option, or failing that from the ICE.
            if(!keyUsageDefs.isEmpty()){

                // Need an equipment def in order to make the copy
                // NOTE: This would only be null if nothing is passed in, and that would be weird
                if(equipmentDef == null) {
                    if(optionDef != null) {
                        equipmentDef = optionDef.getEquipment();
                    } else if(iceDef != null) {
                        equipmentDef = iceDef.getEquipment();
                    }
                }
                
                for(KeyUsageDef keyUsageDef:keyUsageDefs) {
                    // Each copied usage points at the new row's id under the same logic table
                    // name.
                    keyUsageDef.copy(newLogicDef.getID(), getDBTableName(), equipmentDef);
                }
            }

            return newLogicDef;
        }
        catch (DatabaseException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Uses the most specific description available. That is the equipment reference name plus a
     * dash and the handler's full version string, or else the ICE reference name, or else this
     * row's symbol name.
     */
    public String getCopySourceControlComment() {
        EquipmentDef equipment = getEquipment();
        if(equipment != null) {
            EquipmentVersionHandler versionHandler = new EquipmentVersionHandler(getEquipment().getMajorVersion(), getEquipment().getMinorVersion());
            return "Copied from: " + equipment.getReferenceName() + "-" + versionHandler.getFullVersion();
        }
        ICEDef iceDef = getICE();
        if(iceDef != null) {
            return "Copied from: " + iceDef.getReferenceName();
        }
        else
            return "Copied from: " + symbolName;
    }
    
    /**
     * Pulls the localizable strings out of the logic bytes with the renderer's symbol localizer.
     * For each string it creates a key, plus one usage linking this row to that key for each
     * referencing equipment. Any exception stops the loop and is printed, and keys and usages made
     * before it stay in place.
     */
    @Override
    public void processInternationalizedResources() {

        try {
            List<EquipmentDef> equipmentDefs = getI18NEquipmentReferences();

            SymbolLocalizer symbolLocalizer = database.getLogicRenderer().createSymbolLocalizer();
            symbolLocalizer.setSymbolBytes(getData());
            Collection<String> staticTextList = symbolLocalizer.getLocalizableText();

            for(String string:staticTextList) {
                // Whitespace-only strings such as "  " are skipped. Other strings are passed to
                // createKeyDef untrimmed.
                if(string.trim().length()>0) {
                    KeyDef keyDef = I18NKeyMapper.createKeyDef(database, string);
                    for(EquipmentDef equipmentDef:equipmentDefs) {
                        I18NKeyUsageMapper.createKeyUsageDef(database, id, database.logicTable.tableSchema.getName(), equipmentDef, keyDef);
                    }
                    // When the row resolves to no equipment, an extra usage with a null equipment
                    // is written. The key is then still recorded even if the ICE has no global
                    // references.
                    if(getEquipment()==null) {
                        I18NKeyUsageMapper.createKeyUsageDef(database, id, database.logicTable.tableSchema.getName(), null, keyDef);
                    }
                }
            }
        } catch(Exception e) {
            System.out.println("Could not process i18n info for logic symbol - " + getSymbolName() + " where logic_id = " + getID());
            e.printStackTrace();
        }
    }

    /**
     * An equipment the logic resolves to directly takes precedence. For logic on an ICE that has
     * its own equipment, getEquipment already resolves, so global references are read only for an
     * ICE without equipment. Each reference adds one entry and nothing is deduplicated, so two
     * references to the same equipment yield two usages per key.
     */
    private List<EquipmentDef> getI18NEquipmentReferences() {
        List<EquipmentDef> referencingEquipment = new ArrayList<>();

        EquipmentDef equipmentDef = getEquipment();
        if(equipmentDef != null){
            // If the logic is on equipment then any other references to the same equipment should be ignored.
            referencingEquipment.add(equipmentDef);
        } else {
            // If the logic is on ICE, then get the ICE references and add those equipments

            ICEDef ice = getICE();
            if(ice != null) {
                List<GlobalICEReferenceDef> iceReferences = ice.getGlobalICEReferences();
                for(GlobalICEReferenceDef iceReference: iceReferences) {
                    referencingEquipment.add(iceReference.getEquipmentDef());
                }
            }
        }
        
        return referencingEquipment;
    }

    @Override
    public String toString() {
        // Data bytes go through SALDefinitionUtility rather than the array's default string form.
        return "id=" + id +
                " iceID=" + iceID +
                " optionID=" + optionID +
                " equipmentID=" + equipmentID +
                " type=" + type +
                " symbolName='" + symbolName + '\'' +
                " data=" + SALDefinitionUtility.dumpToStringForData(data) +
                " identifier=" + identifier +
                " comment='" + comment + '\'' +
                " parent_id=" + parent_id +
                " parent_name='" + parent_name + '\'' +
                " source_id='" + source_id + '\'';
    }

    /**
     * Compares id, the three owner ids, type, identifier, symbol name and data. The staged history
     * fields and the parent name do not affect equality.
     */
    @Override
    public boolean equals(Object object) {
        if (!(object instanceof LogicDef)) return false;
        LogicDef otherOther = (LogicDef) object;
        return (otherOther.getID() == id)
                && (SALDefinitionUtility.areEqual(otherOther.getICEID(), iceID))
                && (SALDefinitionUtility.areEqual(otherOther.getOptionID(), optionID))
                && (SALDefinitionUtility.areEqual(otherOther.getEquipmentID(), equipmentID))
                && (otherOther.getType() == type)
                && (otherOther.getIdentifier() == identifier)
                && (SALDefinitionUtility.areEqual(otherOther.getSymbolName(), symbolName))
                && (SALDefinitionUtility.areEqual(otherOther.getData(), data));
    }
}
