/*
 * Maps lonMapping table rows to LonMappingDefInstance objects and back. Each read builds a select
 * and passes it to MapperSupport, which runs it and turns each row into a definition through
 * extractLonMappingDef. On a failing query MapperSupport prints the error and returns null or an
 * empty list. add and save both take their columns from values, so both write the same three
 * columns, and add stores the number that insert returns as the definition's ID. createLonMapping
 * fills a definition from an equipment definition, inserts it, and then calls saveSourceControl.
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
 * Reads and writes lonMapping rows (the LonMapping files of an equipment definition).
 */
public class LonMappingMapper {

    public static LonMappingDef extractLonMappingDef(SALCrossDatabase database, Result result) throws DatabaseException {
        LonMappingDefInstance definition = new LonMappingDefInstance(database);
        definition.setID(result.get(database.lonMappingTable.lonMappingID));
        // A null equipmentID column becomes 0 through zeroIfNull, so a row without equipment reads
        // as equipment 0 rather than null.
        definition.setEquipmentID(MapperSupport.zeroIfNull(result.get(database.lonMappingTable.equipmentID)));
        definition.setFileName(result.get(database.lonMappingTable.fileName));
        definition.setData(result.get(database.lonMappingTable.data));
        return definition;
    }

    /**
     * These are the columns that add and save share. The lonMappingID column is left out, so save
     * never rewrites a row's key.
     */
    private static SetExpression[] values(SALCrossDatabase database, LonMappingDef definition) {
        return new SetExpression[] {
            database.lonMappingTable.equipmentID.set(definition.getEquipmentID()),
            database.lonMappingTable.fileName.set(definition.getFileName()),
            database.lonMappingTable.data.set(definition.getData())
        };
    }

    public static void add(SALCrossDatabase database, LonMappingDefInstance definition) throws DatabaseException {
        definition.setID(database.insert(values(database, definition)).longValue());
    }

    public static void save(SALCrossDatabase database, LonMappingDef definition) throws DatabaseException {
        // Matches the row by lonMappingID alone. The definition's ID must already be set, for
        // example by add or by a read.
        database.execute(database.buildUpdate(values(database, definition)).where(database.lonMappingTable.lonMappingID.eq(definition.getID())));
    }

    public static void delete(SALCrossDatabase database, long id) throws DatabaseException {
        database.execute(database.buildDelete(database.lonMappingTable.tableSchema).where(database.lonMappingTable.lonMappingID.eq(id)));
    }

    /** The definition with this id; null for a null id or when there is none. */
    public static LonMappingDef findByID(SALCrossDatabase database, Long id) {
        if (id == null)
            return null;
        return MapperSupport.selectSingle(database, database.buildSelect(database.lonMappingTable.allColumns()).where(database.lonMappingTable.lonMappingID.eq(id)),
                result -> extractLonMappingDef(database, result));
    }

    public static List<LonMappingDef> findByEquipment(SALCrossDatabase database, long id) {
        // Returns every file of one equipment, in ascending lonMappingID order. The list is empty
        // when nothing matches or when the query fails.
        return MapperSupport.selectMultiple(database, database.buildSelect(database.lonMappingTable.allColumns()).where(database.lonMappingTable.equipmentID.eq(id)).orderBy(database.lonMappingTable.lonMappingID.asc()),
                result -> extractLonMappingDef(database, result));
    }

    public static LonMappingDef createLonMapping(SALCrossDatabase database, EquipmentDef equipmentDef, String fileName, byte[] data, String comment) throws DatabaseException {
        LonMappingDefInstance definition = new LonMappingDefInstance(database);
        definition.setEquipment(equipmentDef);
        definition.setData(data);
        definition.setFileName(fileName);
        // The file name is used for both the fileName column and the source ID.
        definition.setSourceID(fileName);
        definition.setComment(comment);
        definition.setParentID(equipmentDef.getID());
        definition.setParentName(equipmentDef.getDBTableName());
        // add runs before saveSourceControl, so the ID from the insert is already on the
        // definition when saveSourceControl is called.
        add(database, definition);
        definition.saveSourceControl();
        return definition;
    }

}
