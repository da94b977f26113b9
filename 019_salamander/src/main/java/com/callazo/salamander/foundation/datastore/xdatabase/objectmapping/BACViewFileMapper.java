/*
 * Maps rows of the bacViewFile table to BacviewFileDefInstance objects and back.
 * extractBacviewFileDef reads a row, values lists the columns that add and save write, and the
 * find methods pass extractBacviewFileDef to MapperSupport as the row mapper. createBacviewFileDef
 * builds a file from an equipment and an identifier, inserts it and then calls saveSourceControl.
 * Files are found by id, by equipment, or by equipment and identifier together.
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
 * Reads and writes bacViewFile rows (the BacviewFile files of an equipment definition).
 */
public class BACViewFileMapper {

    /**
     * Only the equipment key goes through zeroIfNull. The identifier text becomes a
     * BacviewFileIdentifier through MapperSupport.toEnum, the reverse of the fromEnum in values.
     */
    public static BacviewFileDef extractBacviewFileDef(SALCrossDatabase database, Result result) throws DatabaseException {
        BacviewFileDefInstance definition = new BacviewFileDefInstance(database);
        definition.setID(result.get(database.bacViewFileTable.bacviewFileID));
        definition.setEquipmentID(MapperSupport.zeroIfNull(result.get(database.bacViewFileTable.equipmentID)));
        definition.setFileName(result.get(database.bacViewFileTable.fileName));
        definition.setData(result.get(database.bacViewFileTable.data));
        definition.setIdentifier(MapperSupport.toEnum(BacviewFileIdentifier.class, result.get(database.bacViewFileTable.identifier)));
        return definition;
    }

    /**
     * Excludes bacviewFileID, which the insert assigns and save uses only to pick the row.
     * extractBacviewFileDef and this list must name the same columns for a file to round-trip.
     */
    private static SetExpression[] values(SALCrossDatabase database, BacviewFileDef definition) {
        return new SetExpression[] {
            database.bacViewFileTable.equipmentID.set(definition.getEquipmentID()),
            database.bacViewFileTable.fileName.set(definition.getFileName()),
            database.bacViewFileTable.data.set(definition.getData()),
            database.bacViewFileTable.identifier.set(MapperSupport.fromEnum(definition.getIdentifier()))
        };
    }

    public static void add(SALCrossDatabase database, BacviewFileDefInstance definition) throws DatabaseException {
        // The key returned by the insert becomes the definition's id, which save, delete and
        // findByID then rely on.
        definition.setID(database.insert(values(database, definition)).longValue());
    }

    public static void save(SALCrossDatabase database, BacviewFileDef definition) throws DatabaseException {
        database.execute(database.buildUpdate(values(database, definition)).where(database.bacViewFileTable.bacviewFileID.eq(definition.getID())));
    }

    public static void delete(SALCrossDatabase database, long id) throws DatabaseException {
        database.execute(database.buildDelete(database.bacViewFileTable.tableSchema).where(database.bacViewFileTable.bacviewFileID.eq(id)));
    }

    /** The definition with this id; null for a null id or when there is none. */
    public static BacviewFileDef findByID(SALCrossDatabase database, Long id) {
        if (id == null)
            return null;
        return MapperSupport.selectSingle(database, database.buildSelect(database.bacViewFileTable.allColumns()).where(database.bacViewFileTable.bacviewFileID.eq(id)),
                result -> extractBacviewFileDef(database, result));
    }

    public static List<BacviewFileDef> findByEquipmentID(SALCrossDatabase database, long id) {
        return MapperSupport.selectMultiple(database, database.buildSelect(database.bacViewFileTable.allColumns()).where(database.bacViewFileTable.equipmentID.eq(id)).orderBy(database.bacViewFileTable.bacviewFileID.asc()),
                result -> extractBacviewFileDef(database, result));
    }

    public static BacviewFileDef createBacviewFileDef(SALCrossDatabase database, byte[] data, String comment, String fileName, EquipmentDef equipmentDef, BacviewFileIdentifier identifier) throws DatabaseException {
        BacviewFileDefInstance definition = new BacviewFileDefInstance(database);
        definition.setEquipment(equipmentDef);
        definition.setData(data);
        definition.setFileName(fileName);
        definition.setIdentifier(identifier);
        // The source id is String.valueOf(identifier): its toString, or "null" for a null
        // identifier.
        definition.setSourceID(String.valueOf(identifier));
        // The comment, parent id and parent name are not in values, so the insert does not write
        // them to the row.
        definition.setComment(comment);
        definition.setParentID(equipmentDef.getID());
        definition.setParentName(equipmentDef.getDBTableName());
        add(database, definition);
        // Called after add, so the definition has its generated id at that point.
        definition.saveSourceControl();
        return definition;
    }

    public static BacviewFileDef findByEquipmentIDAndIdentifier(SALCrossDatabase database, long equipmentID, BacviewFileIdentifier identifier) {
        // The identifier is compared in the same fromEnum form that values stores. Ordering by
        // ascending id fixes the row order handed to selectSingle when an equipment has more than
        // one file with that identifier.
        return MapperSupport.selectSingle(database, database.buildSelect(database.bacViewFileTable.allColumns()).where(database.bacViewFileTable.equipmentID.eq(equipmentID).and(database.bacViewFileTable.identifier.eq(MapperSupport.fromEnum(identifier)))).orderBy(database.bacViewFileTable.bacviewFileID.asc()),
                result -> extractBacviewFileDef(database, result));
    }
}
