/*
 * Maps rows of the equipmentTouch table, each holding a file name, binary data and an identifier
 * for one equipment, to EquipmentTouchDef objects and back. extractEquipmentTouchDef and values
 * convert in each direction, and add, save and delete address rows through the generated key.
 * createEquipmentTouchDef also fills fields that are not table columns here and calls
 * saveSourceControl after the insert. The finders return the files of one equipment, or the one
 * with a given identifier.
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
 * Reads and writes equipmentTouch rows (the EquipmentTouch files of an equipment definition).
 */
public class EquipmentTouchMapper {

    /**
     * equipmentID goes through zeroIfNull. The identifier column is turned into an
     * EquipmentTouchIdentifier with MapperSupport.toEnum.
     */
    public static EquipmentTouchDef extractEquipmentTouchDef(SALCrossDatabase database, Result result) throws DatabaseException {
        EquipmentTouchDefInstance definition = new EquipmentTouchDefInstance(database);
        definition.setID(result.get(database.equipmentTouchTable.equipmentTouchID));
        definition.setEquipmentID(MapperSupport.zeroIfNull(result.get(database.equipmentTouchTable.equipmentID)));
        definition.setFileName(result.get(database.equipmentTouchTable.fileName));
        definition.setData(result.get(database.equipmentTouchTable.data));
        definition.setIdentifier(MapperSupport.toEnum(EquipmentTouchIdentifier.class, result.get(database.equipmentTouchTable.identifier)));
        return definition;
    }

    /**
     * Only the equipment id, file name, data and identifier are written. The comment, source id,
     * parent id and parent name set in createEquipmentTouchDef live on the instance and are not
     * columns of this insert or update.
     */
    private static SetExpression[] values(SALCrossDatabase database, EquipmentTouchDef definition) {
        return new SetExpression[] {
            database.equipmentTouchTable.equipmentID.set(definition.getEquipmentID()),
            database.equipmentTouchTable.fileName.set(definition.getFileName()),
            database.equipmentTouchTable.data.set(definition.getData()),
            database.equipmentTouchTable.identifier.set(MapperSupport.fromEnum(definition.getIdentifier()))
        };
    }

    public static void add(SALCrossDatabase database, EquipmentTouchDefInstance definition) throws DatabaseException {
        // Stores the generated key on the instance.
        definition.setID(database.insert(values(database, definition)).longValue());
    }

    public static void save(SALCrossDatabase database, EquipmentTouchDef definition) throws DatabaseException {
        database.execute(database.buildUpdate(values(database, definition)).where(database.equipmentTouchTable.equipmentTouchID.eq(definition.getID())));
    }

    public static void delete(SALCrossDatabase database, long id) throws DatabaseException {
        database.execute(database.buildDelete(database.equipmentTouchTable.tableSchema).where(database.equipmentTouchTable.equipmentTouchID.eq(id)));
    }

    /** The definition with this id; null for a null id or when there is none. */
    public static EquipmentTouchDef findByID(SALCrossDatabase database, Long id) {
        if (id == null)
            return null;
        return MapperSupport.selectSingle(database, database.buildSelect(database.equipmentTouchTable.allColumns()).where(database.equipmentTouchTable.equipmentTouchID.eq(id)),
                result -> extractEquipmentTouchDef(database, result));
    }

    public static List<EquipmentTouchDef> findByEquipmentID(SALCrossDatabase database, long id) {
        // Lists the files of one equipment in ascending equipmentTouchID order.
        return MapperSupport.selectMultiple(database, database.buildSelect(database.equipmentTouchTable.allColumns()).where(database.equipmentTouchTable.equipmentID.eq(id)).orderBy(database.equipmentTouchTable.equipmentTouchID.asc()),
                result -> extractEquipmentTouchDef(database, result));
    }

    /**
     * equipmentDef must not be null, because its getID and getDBTableName are called to set the
     * parent fields.
     */
    public static EquipmentTouchDef createEquipmentTouchDef(SALCrossDatabase database, byte[] data, String comment, String fileName, EquipmentDef equipmentDef, EquipmentTouchIdentifier identifier) throws DatabaseException {
        EquipmentTouchDefInstance definition = new EquipmentTouchDefInstance(database);
        definition.setEquipment(equipmentDef);
        definition.setData(data);
        definition.setFileName(fileName);
        definition.setIdentifier(identifier);
        // The source id is the text form of the identifier. String.valueOf gives the string "null"
        // when the identifier is null.
        definition.setSourceID(String.valueOf(identifier));
        definition.setComment(comment);
        // Records the owning equipment as the parent, by its id and its table name.
        definition.setParentID(equipmentDef.getID());
        definition.setParentName(equipmentDef.getDBTableName());
        add(database, definition);
        // Runs after add, when the definition already carries its generated id. The file is not
        // handed to source control if the insert throws.
        definition.saveSourceControl();
        return definition;
    }

    public static EquipmentTouchDef findByEquipmentIDAndIdentifier(SALCrossDatabase database, long equipmentID, EquipmentTouchIdentifier identifier) {
        // The identifier is compared in its stored form through fromEnum, the same conversion that
        // values uses. Matches are sorted by ascending id before selectSingle picks one.
        return MapperSupport.selectSingle(database, database.buildSelect(database.equipmentTouchTable.allColumns()).where(database.equipmentTouchTable.equipmentID.eq(equipmentID).and(database.equipmentTouchTable.identifier.eq(MapperSupport.fromEnum(identifier)))).orderBy(database.equipmentTouchTable.equipmentTouchID.asc()),
                result -> extractEquipmentTouchDef(database, result));
    }
}
