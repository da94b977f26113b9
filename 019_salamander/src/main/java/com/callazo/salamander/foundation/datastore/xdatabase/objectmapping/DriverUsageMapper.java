/*
 * Maps rows of the driver-usage table, each linking an equipment id to a driver id with an
 * isDefault flag, to DriverUsageDef objects and back. extractDriverUsageDef reads a row and values
 * builds the assignments for insert and update. add, save and delete address rows through the
 * generated driverUsageID. The finders list usages for one equipment or for one driver in
 * ascending id order. createDriverUsageDef links the two definitions and inserts the row.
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
 * Reads and writes which drivers an equipment definition can use, and which of them is its default.
 */
public class DriverUsageMapper {

    /**
     * The equipment and driver ids go through zeroIfNull. Boolean.TRUE.equals turns a null
     * isDefault column into false, so only a stored true counts as default.
     */
    public static DriverUsageDef extractDriverUsageDef(SALCrossDatabase database, Result result) throws DatabaseException {
        DriverUsageDefInstance definition = new DriverUsageDefInstance(database);
        definition.setID(result.get(database.driverUsageTable.driverUsageID));
        definition.setEquipmentID(MapperSupport.zeroIfNull(result.get(database.driverUsageTable.equipmentID)));
        definition.setDriverID(MapperSupport.zeroIfNull(result.get(database.driverUsageTable.driverID)));
        definition.setIsDefault(Boolean.TRUE.equals(result.get(database.driverUsageTable.isDefault)));
        return definition;
    }

    private static SetExpression[] values(SALCrossDatabase database, DriverUsageDef definition) {
        // The driver column takes its value from getDriverDef().getID(), not from a stored driver
        // id. A usage without a driver object therefore writes null, even if setDriverID was
        // called before.
        return new SetExpression[] {
            database.driverUsageTable.equipmentID.set(definition.getEquipmentID()),
            database.driverUsageTable.driverID.set(definition.getDriverDef() == null ? null : definition.getDriverDef().getID()),
            database.driverUsageTable.isDefault.set(definition.isDefault())
        };
    }

    public static void add(SALCrossDatabase database, DriverUsageDefInstance definition) throws DatabaseException {
        // Stores the generated key on the usage so that save and delete can target it.
        definition.setID(database.insert(values(database, definition)).longValue());
    }

    public static void save(SALCrossDatabase database, DriverUsageDef definition) throws DatabaseException {
        database.execute(database.buildUpdate(values(database, definition)).where(database.driverUsageTable.driverUsageID.eq(definition.getID())));
    }

    public static void delete(SALCrossDatabase database, long id) throws DatabaseException {
        database.execute(database.buildDelete(database.driverUsageTable.tableSchema).where(database.driverUsageTable.driverUsageID.eq(id)));
    }

    /** The definition with this id; null for a null id or when there is none. */
    public static DriverUsageDef findByID(SALCrossDatabase database, Long id) {
        if (id == null)
            return null;
        return MapperSupport.selectSingle(database, database.buildSelect(database.driverUsageTable.allColumns()).where(database.driverUsageTable.driverUsageID.eq(id)),
                result -> extractDriverUsageDef(database, result));
    }

    public static List<DriverUsageDef> findAll(SALCrossDatabase database) {
        return MapperSupport.selectMultiple(database, database.buildSelect(database.driverUsageTable.allColumns()).orderBy(database.driverUsageTable.driverUsageID.asc()),
                result -> extractDriverUsageDef(database, result));
    }

    public static List<DriverUsageDef> findByEquipmentID(SALCrossDatabase database, long id) {
        // Gives every usage of one equipment, oldest id first. An equipment with no usages gets
        // whatever selectMultiple returns for zero rows.
        return MapperSupport.selectMultiple(database, database.buildSelect(database.driverUsageTable.allColumns()).where(database.driverUsageTable.equipmentID.eq(id)).orderBy(database.driverUsageTable.driverUsageID.asc()),
                result -> extractDriverUsageDef(database, result));
    }

    public static List<DriverUsageDef> findByDriverID(SALCrossDatabase database, long id) {
        // Gives every usage of one driver, in ascending driverUsageID order.
        return MapperSupport.selectMultiple(database, database.buildSelect(database.driverUsageTable.allColumns()).where(database.driverUsageTable.driverID.eq(id)).orderBy(database.driverUsageTable.driverUsageID.asc()),
                result -> extractDriverUsageDef(database, result));
    }

    /**
     * Sets the isDefault flag exactly as given. Other usages of the same equipment are not read or
     * changed here, so this method does not keep any rule about a single default. The returned
     * usage already has its generated id.
     */
    public static DriverUsageDef createDriverUsageDef(SALCrossDatabase database, EquipmentDef equipmentDef, DriverDef driverDef,
                                                      boolean isDefault) throws DatabaseException {
        DriverUsageDefInstance usage = new DriverUsageDefInstance(database);
        usage.setEquipment(equipmentDef);
        usage.setDriverDef(driverDef);
        usage.setIsDefault(isDefault);
        add(database, usage);
        return usage;
    }

}
