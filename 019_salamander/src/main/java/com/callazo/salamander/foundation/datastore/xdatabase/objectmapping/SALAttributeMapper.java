/*
 * Maps rows of the library attribute table to SalAttributeDefInstance objects and back.
 * extractSalAttributeDef reads one row, and values lists the columns written on insert and update,
 * leaving the id to the database. The find methods return one row by id or by name, or all rows.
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
 * Reads and writes the attributes of a library (name, value and whether the value goes into exported files).
 */
public class SALAttributeMapper {

    public static SalAttributeDef extractSalAttributeDef(SALCrossDatabase database, Result result) throws DatabaseException {
        SalAttributeDefInstance definition = new SalAttributeDefInstance(database);
        definition.setID(result.get(database.salAttributeTable.salAttributeID));
        definition.setName(result.get(database.salAttributeTable.name));
        definition.setValue(result.get(database.salAttributeTable.value));
        // A null export column reads as false, because Boolean.TRUE.equals(null) is false, so a
        // row stored without an export flag counts as not exported.
        definition.setExport(Boolean.TRUE.equals(result.get(database.salAttributeTable.export)));
        return definition;
    }

    private static SetExpression[] values(SALCrossDatabase database, SalAttributeDef definition) {
        return new SetExpression[] {
            database.salAttributeTable.name.set(definition.getName()),
            database.salAttributeTable.value.set(definition.getValue()),
            database.salAttributeTable.export.set(definition.isExport())
        };
    }

    public static void add(SALCrossDatabase database, SalAttributeDefInstance definition) throws DatabaseException {
        // Stores the key generated by the insert on the passed instance, so it can be saved or
        // deleted by id afterwards.
        definition.setID(database.insert(values(database, definition)).longValue());
    }

    public static void save(SALCrossDatabase database, SalAttributeDef definition) throws DatabaseException {
        // Updates name, value and export on the row with this id; the id itself is never among the
        // written columns.
        database.execute(database.buildUpdate(values(database, definition)).where(database.salAttributeTable.salAttributeID.eq(definition.getID())));
    }

    public static void delete(SALCrossDatabase database, long id) throws DatabaseException {
        database.execute(database.buildDelete(database.salAttributeTable.tableSchema).where(database.salAttributeTable.salAttributeID.eq(id)));
    }

    /** The definition with this id; null for a null id or when there is none. */
    public static SalAttributeDef findByID(SALCrossDatabase database, Long id) {
        if (id == null)
            return null;
        return MapperSupport.selectSingle(database, database.buildSelect(database.salAttributeTable.allColumns()).where(database.salAttributeTable.salAttributeID.eq(id)),
                result -> extractSalAttributeDef(database, result));
    }

    public static List<SalAttributeDef> findAll(SALCrossDatabase database) {
        // Returns every attribute row sorted by ascending id, so the order is the same from call
        // to call.
        return MapperSupport.selectMultiple(database, database.buildSelect(database.salAttributeTable.allColumns()).orderBy(database.salAttributeTable.salAttributeID.asc()),
                result -> extractSalAttributeDef(database, result));
    }

    public static SalAttributeDef findByName(SALCrossDatabase database, String name) {
        // The name must match exactly; if several rows share a name, ascending id order puts the
        // lowest id first.
        return MapperSupport.selectSingle(database, database.buildSelect(database.salAttributeTable.allColumns()).where(database.salAttributeTable.name.eq(name)).orderBy(database.salAttributeTable.salAttributeID.asc()),
                result -> extractSalAttributeDef(database, result));
    }

}
