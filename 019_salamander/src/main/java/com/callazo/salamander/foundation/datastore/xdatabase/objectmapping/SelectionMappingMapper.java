/*
 * Maps rows of the selection mapping table to SelectionMappingDefInstance objects and back, and
 * creates a new mapping for an equipment definition. Each row holds an equipment id, a file name
 * and the file's bytes. values lists exactly these three columns for insert and update and leaves
 * the id to the database. createSelectionMapping fills in the row fields and the source-control
 * fields, inserts the row, and then calls saveSourceControl.
 */
package com.callazo.salamander.foundation.datastore.xdatabase.objectmapping;

import com.callazo.green.addonsupport.xdatabase.DatabaseException;
import com.callazo.green.addonsupport.xdatabase.Result;
import com.callazo.green.addonsupport.xdatabase.dsl.SetExpression;
import com.callazo.salamander.foundation.datastore.definitions.*;
import com.callazo.salamander.foundation.datastore.xdatabase.objects.*;
import com.callazo.salamander.foundation.datastore.xdatabase.tables.SALCrossDatabase;
import com.callazo.salamander.foundation.types.*;
import com.callazo.salamander.foundation.types.identifier.*;

import java.util.*;

/**
 * Reads and writes selectionMapping rows (the SelectionMapping files of an equipment definition).
 */
public class SelectionMappingMapper {

    public static SelectionMappingDef extractSelectionMappingDef(SALCrossDatabase database, Result result) throws DatabaseException {
        SelectionMappingDefInstance definition = new SelectionMappingDefInstance(database);
        definition.setID(result.get(database.selectionMappingTable.selectionMappingID));
        definition.setEquipmentID(MapperSupport.zeroIfNull(result.get(database.selectionMappingTable.equipmentID)));
        definition.setFileName(result.get(database.selectionMappingTable.fileName));
        definition.setData(result.get(database.selectionMappingTable.data));
        return definition;
    }

    private static SetExpression[] values(SALCrossDatabase database, SelectionMappingDef definition) {
        return new SetExpression[] {
            database.selectionMappingTable.equipmentID.set(definition.getEquipmentID()),
            database.selectionMappingTable.fileName.set(definition.getFileName()),
            database.selectionMappingTable.data.set(definition.getData())
        };
    }

    public static void add(SALCrossDatabase database, SelectionMappingDefInstance definition) throws DatabaseException {
        // Stores the key generated by the insert on the passed instance.
        definition.setID(database.insert(values(database, definition)).longValue());
    }

    public static void save(SALCrossDatabase database, SelectionMappingDef definition) throws DatabaseException {
        // Only equipment id, file name and data are rewritten; source id, comment and parent
        // fields are not among the written columns.
        database.execute(database.buildUpdate(values(database, definition)).where(database.selectionMappingTable.selectionMappingID.eq(definition.getID())));
    }

    public static void delete(SALCrossDatabase database, long id) throws DatabaseException {
        database.execute(database.buildDelete(database.selectionMappingTable.tableSchema).where(database.selectionMappingTable.selectionMappingID.eq(id)));
    }

    /** The definition with this id; null for a null id or when there is none. */
    public static SelectionMappingDef findByID(SALCrossDatabase database, Long id) {
        if (id == null)
            return null;
        return MapperSupport.selectSingle(database, database.buildSelect(database.selectionMappingTable.allColumns()).where(database.selectionMappingTable.selectionMappingID.eq(id)),
                result -> extractSelectionMappingDef(database, result));
    }

    public static SelectionMappingDef findByEquipment(SALCrossDatabase database, long id) {
        // Returns one mapping for the equipment; ascending id order puts the lowest id first when
        // several rows exist.
        return MapperSupport.selectSingle(database, database.buildSelect(database.selectionMappingTable.allColumns()).where(database.selectionMappingTable.equipmentID.eq(id)).orderBy(database.selectionMappingTable.selectionMappingID.asc()),
                result -> extractSelectionMappingDef(database, result));
    }

    public static SelectionMappingDef createSelectionMapping(SALCrossDatabase database, EquipmentDef equipmentDef, String fileName, byte[] data, String comment) throws DatabaseException {
        SelectionMappingDefInstance definition = new SelectionMappingDefInstance(database);
        // equipmentDef must not be null, because its id and table name are read below.
        definition.setEquipment(equipmentDef);
        definition.setData(data);
        definition.setFileName(fileName);
        // The file name is also used as the source id, so two mappings with the same file name get
        // the same source id.
        definition.setSourceID(fileName);
        definition.setComment(comment);
        definition.setParentID(equipmentDef.getID());
        definition.setParentName(equipmentDef.getDBTableName());
        // Inserting before saveSourceControl gives the definition its generated id first.
        add(database, definition);
        definition.saveSourceControl();
        return definition;
    }

}
