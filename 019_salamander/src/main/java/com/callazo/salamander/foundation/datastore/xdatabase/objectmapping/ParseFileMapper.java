/*
 * Maps parseFile table rows to ParseFileDefInstance objects and back, storing the identifier as
 * its enum constant's name. Reads build a select and pass it to MapperSupport, which converts each
 * row through extractParseFileDef. On a failing query MapperSupport prints the error and gives
 * null or an empty list. add and save both write the four columns from values, and add sets the ID
 * from the number that insert returns. createParseFileDef fills a definition from an equipment
 * definition, inserts it, and then calls saveSourceControl.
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
 * Reads and writes parseFile rows (the ParseFile files of an equipment definition).
 */
public class ParseFileMapper {

    public static ParseFileDef extractParseFileDef(SALCrossDatabase database, Result result) throws DatabaseException {
        ParseFileDefInstance definition = new ParseFileDefInstance(database);
        definition.setID(result.get(database.parseFileTable.parseFileID));
        definition.setEquipmentID(MapperSupport.zeroIfNull(result.get(database.parseFileTable.equipmentID)));
        definition.setName(result.get(database.parseFileTable.name));
        // The stored text goes through toEnum, so a null or unrecognised name reads back as a null
        // identifier instead of throwing.
        definition.setIdentifier(MapperSupport.toEnum(ParseFileIdentifier.class, result.get(database.parseFileTable.identifier)));
        definition.setData(result.get(database.parseFileTable.data));
        return definition;
    }

    private static SetExpression[] values(SALCrossDatabase database, ParseFileDef definition) {
        return new SetExpression[] {
            database.parseFileTable.equipmentID.set(definition.getEquipmentID()),
            database.parseFileTable.name.set(definition.getName()),
            database.parseFileTable.identifier.set(MapperSupport.fromEnum(definition.getIdentifier())),
            database.parseFileTable.data.set(definition.getData())
        };
    }

    public static void add(SALCrossDatabase database, ParseFileDefInstance definition) throws DatabaseException {
        definition.setID(database.insert(values(database, definition)).longValue());
    }

    public static void save(SALCrossDatabase database, ParseFileDef definition) throws DatabaseException {
        database.execute(database.buildUpdate(values(database, definition)).where(database.parseFileTable.parseFileID.eq(definition.getID())));
    }

    public static void delete(SALCrossDatabase database, long id) throws DatabaseException {
        database.execute(database.buildDelete(database.parseFileTable.tableSchema).where(database.parseFileTable.parseFileID.eq(id)));
    }

    /** The definition with this id; null for a null id or when there is none. */
    public static ParseFileDef findByID(SALCrossDatabase database, Long id) {
        if (id == null)
            return null;
        return MapperSupport.selectSingle(database, database.buildSelect(database.parseFileTable.allColumns()).where(database.parseFileTable.parseFileID.eq(id)),
                result -> extractParseFileDef(database, result));
    }

    /**
     * Returns every parseFile row, whatever equipment it belongs to, in ascending parseFileID
     * order.
     */
    public static List<ParseFileDef> findAll(SALCrossDatabase database) {
        return MapperSupport.selectMultiple(database, database.buildSelect(database.parseFileTable.allColumns()).orderBy(database.parseFileTable.parseFileID.asc()),
                result -> extractParseFileDef(database, result));
    }

    public static List<ParseFileDef> findByEquipmentID(SALCrossDatabase database, long id) {
        // Returns the files of one equipment, lowest ID first. The list is empty when there are
        // none or the query fails.
        return MapperSupport.selectMultiple(database, database.buildSelect(database.parseFileTable.allColumns()).where(database.parseFileTable.equipmentID.eq(id)).orderBy(database.parseFileTable.parseFileID.asc()),
                result -> extractParseFileDef(database, result));
    }

    public static ParseFileDef createParseFileDef(SALCrossDatabase database, EquipmentDef equipmentDef, String name, byte[] data, String comment, ParseFileIdentifier identifier) throws DatabaseException {
        ParseFileDefInstance definition = new ParseFileDefInstance(database);
        definition.setEquipment(equipmentDef);
        definition.setData(data);
        definition.setName(name);
        definition.setIdentifier(identifier);
        // The source ID comes from the identifier, not the name. String.valueOf turns a null
        // identifier into the text "null" here, while the identifier column itself receives null.
        definition.setSourceID(String.valueOf(identifier));
        definition.setComment(comment);
        definition.setParentID(equipmentDef.getID());
        definition.setParentName(equipmentDef.getDBTableName());
        // add must come before saveSourceControl, so the ID set by the insert is present when
        // saveSourceControl runs.
        add(database, definition);
        definition.saveSourceControl();
        return definition;
    }

}
