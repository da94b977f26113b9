/*
 * Maps rows of the driver table, which hold a name and a data column, to DriverDef objects and
 * back. extractDriverDef reads a result row and values builds the assignments for insert and
 * update. add stores the generated key on the instance, and save and delete use that key. The
 * finders select all columns, either every row or the rows with a given name, ordered by driverID.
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
 * Reads and writes the controller drivers of a library.
 */
public class DriverMapper {

    /**
     * Copies the id, name and data columns of one result row into a new instance bound to the
     * database.
     */
    public static DriverDef extractDriverDef(SALCrossDatabase database, Result result) throws DatabaseException {
        DriverDefInstance definition = new DriverDefInstance(database);
        definition.setID(result.get(database.driverTable.driverID));
        definition.setName(result.get(database.driverTable.name));
        definition.setData(result.get(database.driverTable.data));
        return definition;
    }

    /**
     * Only name and data are written. The driverID key is generated on insert and is used only in
     * the where clause of an update.
     */
    private static SetExpression[] values(SALCrossDatabase database, DriverDef definition) {
        return new SetExpression[] {
            database.driverTable.name.set(definition.getName()),
            database.driverTable.data.set(definition.getData())
        };
    }

    public static void add(SALCrossDatabase database, DriverDefInstance definition) throws DatabaseException {
        // Sets the generated key on the instance; without it, save and delete cannot address the
        // row.
        definition.setID(database.insert(values(database, definition)).longValue());
    }

    public static void save(SALCrossDatabase database, DriverDef definition) throws DatabaseException {
        database.execute(database.buildUpdate(values(database, definition)).where(database.driverTable.driverID.eq(definition.getID())));
    }

    public static void delete(SALCrossDatabase database, long id) throws DatabaseException {
        database.execute(database.buildDelete(database.driverTable.tableSchema).where(database.driverTable.driverID.eq(id)));
    }

    /** The definition with this id; null for a null id or when there is none. */
    public static DriverDef findByID(SALCrossDatabase database, Long id) {
        if (id == null)
            return null;
        return MapperSupport.selectSingle(database, database.buildSelect(database.driverTable.allColumns()).where(database.driverTable.driverID.eq(id)),
                result -> extractDriverDef(database, result));
    }

    public static List<DriverDef> findAll(SALCrossDatabase database) {
        // Rows come back in ascending driverID order.
        return MapperSupport.selectMultiple(database, database.buildSelect(database.driverTable.allColumns()).orderBy(database.driverTable.driverID.asc()),
                result -> extractDriverDef(database, result));
    }

    public static DriverDef findByName(SALCrossDatabase database, String name) {
        // Matches the name exactly. The rows are sorted by ascending driverID, so when several
        // drivers share a name the lowest id comes first to selectSingle.
        return MapperSupport.selectSingle(database, database.buildSelect(database.driverTable.allColumns()).where(database.driverTable.name.eq(name)).orderBy(database.driverTable.driverID.asc()),
                result -> extractDriverDef(database, result));
    }

}
