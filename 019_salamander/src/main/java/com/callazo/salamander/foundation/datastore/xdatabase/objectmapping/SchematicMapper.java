/*
 * Maps rows of the schematic table to SchematicDefInstance objects and back, and creates new
 * schematics for an equipment definition. Reads and writes both convert the type and identifier
 * through MapperSupport's toEnum and fromEnum, so they use the same stored form.
 * createSchematicDef fills in the row fields and the source-control fields, inserts the row, and
 * then records it through saveSourceControl. Lookups go by id, by equipment id, or by equipment id
 * plus identifier and optionally type.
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
 * Reads and writes schematic rows (the Schematic files of an equipment definition).
 */
public class SchematicMapper {

    public static SchematicDef extractSchematicDef(SALCrossDatabase database, Result result) throws DatabaseException {
        SchematicDefInstance definition = new SchematicDefInstance(database);
        definition.setID(result.get(database.schematicTable.schematicID));
        definition.setEquipmentID(MapperSupport.zeroIfNull(result.get(database.schematicTable.equipmentID)));
        definition.setType(MapperSupport.toEnum(SchematicType.class, result.get(database.schematicTable.type)));
        definition.setData(result.get(database.schematicTable.data));
        definition.setIdentifier(MapperSupport.toEnum(SchematicIdentifier.class, result.get(database.schematicTable.identifier)));
        definition.setFileName(result.get(database.schematicTable.fileName));
        return definition;
    }

    private static SetExpression[] values(SALCrossDatabase database, SchematicDef definition) {
        return new SetExpression[] {
            database.schematicTable.equipmentID.set(definition.getEquipmentID()),
            database.schematicTable.type.set(MapperSupport.fromEnum(definition.getType())),
            database.schematicTable.data.set(definition.getData()),
            database.schematicTable.identifier.set(MapperSupport.fromEnum(definition.getIdentifier())),
            database.schematicTable.fileName.set(definition.getFileName())
        };
    }

    public static void add(SALCrossDatabase database, SchematicDefInstance definition) throws DatabaseException {
        // The key generated by the insert becomes the instance's id, and createSchematicDef relies
        // on this id being set before it calls saveSourceControl.
        definition.setID(database.insert(values(database, definition)).longValue());
    }

    public static void save(SALCrossDatabase database, SchematicDef definition) throws DatabaseException {
        // Writes back only the columns in values on the row with this id; comment, source id and
        // parent fields are not among them.
        database.execute(database.buildUpdate(values(database, definition)).where(database.schematicTable.schematicID.eq(definition.getID())));
    }

    public static void delete(SALCrossDatabase database, long id) throws DatabaseException {
        database.execute(database.buildDelete(database.schematicTable.tableSchema).where(database.schematicTable.schematicID.eq(id)));
    }

    /** The definition with this id; null for a null id or when there is none. */
    public static SchematicDef findByID(SALCrossDatabase database, Long id) {
        if (id == null)
            return null;
        return MapperSupport.selectSingle(database, database.buildSelect(database.schematicTable.allColumns()).where(database.schematicTable.schematicID.eq(id)),
                result -> extractSchematicDef(database, result));
    }

    public static List<SchematicDef> findByEquipmentID(SALCrossDatabase database, long id) {
        // Returns every schematic of the equipment in ascending id order.
        return MapperSupport.selectMultiple(database, database.buildSelect(database.schematicTable.allColumns()).where(database.schematicTable.equipmentID.eq(id)).orderBy(database.schematicTable.schematicID.asc()),
                result -> extractSchematicDef(database, result));
    }

    public static SchematicDef createSchematicDef(SALCrossDatabase database, SchematicType type, byte[] data, String comment, String fileName, EquipmentDef equipmentDef, SchematicIdentifier identifier) throws DatabaseException {
        SchematicDefInstance definition = new SchematicDefInstance(database);
        // equipmentDef must not be null, because its id and table name are read below.
        definition.setEquipment(equipmentDef);
        definition.setType(type);
        definition.setData(data);
        definition.setFileName(fileName);
        definition.setIdentifier(identifier);
        // String concatenation joins identifier and type with a dot: if they print as A and B, the
        // source id is "A.B", and a null identifier gives "null.B".
        definition.setSourceID(identifier + "." + type);
        definition.setComment(comment);
        // Parent id and parent name come from the equipment's id and table name; values does not
        // write them to the schematic table.
        definition.setParentID(equipmentDef.getID());
        definition.setParentName(equipmentDef.getDBTableName());
        // add runs before saveSourceControl, so the definition already carries its generated id
        // when source control is saved.
        add(database, definition);
        definition.saveSourceControl();
        return definition;
    }

    public static SchematicDef findByEquipmentIDAndSchematicIdentifier(SALCrossDatabase database, long equipmentID, SchematicIdentifier identifier) {
        // The identifier goes through fromEnum, as it does in values when writing, so it compares
        // against the stored form; ascending id order puts the lowest id first if several rows
        // match.
        return MapperSupport.selectSingle(database, database.buildSelect(database.schematicTable.allColumns()).where(database.schematicTable.equipmentID.eq(equipmentID).and(database.schematicTable.identifier.eq(MapperSupport.fromEnum(identifier)))).orderBy(database.schematicTable.schematicID.asc()),
                result -> extractSchematicDef(database, result));
    }
    public static SchematicDef findByEquipmentIDAndSchematicIdentifierAndType(SALCrossDatabase database, long equipmentID, SchematicIdentifier identifier, SchematicType type) {
        // Narrows the same lookup by type, which is also compared in its fromEnum form.
        return MapperSupport.selectSingle(database, database.buildSelect(database.schematicTable.allColumns()).where(database.schematicTable.equipmentID.eq(equipmentID).and(database.schematicTable.identifier.eq(MapperSupport.fromEnum(identifier))).and(database.schematicTable.type.eq(MapperSupport.fromEnum(type)))).orderBy(database.schematicTable.schematicID.asc()),
                result -> extractSchematicDef(database, result));
    }
}
