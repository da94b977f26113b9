/*
 * Maps rows of the equipment-category table to EquipmentCategoryDef objects and back. A row holds
 * a reference name, a resource id, a sort order and a publish flag. extractEquipmentCategoryDef
 * reads a row and values builds the assignments for insert and update. add stores the generated
 * key that save and delete then use. The list finders sort either by id or by sortOrder, and one
 * of them keeps only published categories.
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
 * Reads and writes the equipment categories of a library (the groups of its equipment menu).
 */
public class EquipmentCategoryMapper {

    /**
     * resourceID and sortOrder go through zeroIfNull. Boolean.TRUE.equals maps a null publish
     * column to false, so only a stored true publishes the category.
     */
    public static EquipmentCategoryDef extractEquipmentCategoryDef(SALCrossDatabase database, Result result) throws DatabaseException {
        EquipmentCategoryDefInstance definition = new EquipmentCategoryDefInstance(database);
        definition.setID(result.get(database.equipmentCategoryTable.equipmentCategoryID));
        definition.setReferenceName(result.get(database.equipmentCategoryTable.referenceName));
        definition.setResourceID(MapperSupport.zeroIfNull(result.get(database.equipmentCategoryTable.resourceID)));
        definition.setSortOrder(MapperSupport.zeroIfNull(result.get(database.equipmentCategoryTable.sortOrder)));
        definition.setPublish(Boolean.TRUE.equals(result.get(database.equipmentCategoryTable.publish)));
        return definition;
    }

    /**
     * Leaves out equipmentCategoryID, so the key is generated on insert and never changed on
     * update.
     */
    private static SetExpression[] values(SALCrossDatabase database, EquipmentCategoryDef definition) {
        return new SetExpression[] {
            database.equipmentCategoryTable.referenceName.set(definition.getReferenceName()),
            database.equipmentCategoryTable.resourceID.set(definition.getResourceID()),
            database.equipmentCategoryTable.sortOrder.set(definition.getSortOrder()),
            database.equipmentCategoryTable.publish.set(definition.isPublish())
        };
    }

    public static void add(SALCrossDatabase database, EquipmentCategoryDefInstance definition) throws DatabaseException {
        // Copies the generated key onto the instance.
        definition.setID(database.insert(values(database, definition)).longValue());
    }

    public static void save(SALCrossDatabase database, EquipmentCategoryDef definition) throws DatabaseException {
        database.execute(database.buildUpdate(values(database, definition)).where(database.equipmentCategoryTable.equipmentCategoryID.eq(definition.getID())));
    }

    public static void delete(SALCrossDatabase database, long id) throws DatabaseException {
        database.execute(database.buildDelete(database.equipmentCategoryTable.tableSchema).where(database.equipmentCategoryTable.equipmentCategoryID.eq(id)));
    }

    /** The definition with this id; null for a null id or when there is none. */
    public static EquipmentCategoryDef findByID(SALCrossDatabase database, Long id) {
        if (id == null)
            return null;
        return MapperSupport.selectSingle(database, database.buildSelect(database.equipmentCategoryTable.allColumns()).where(database.equipmentCategoryTable.equipmentCategoryID.eq(id)),
                result -> extractEquipmentCategoryDef(database, result));
    }

    public static List<EquipmentCategoryDef> findAll(SALCrossDatabase database) {
        // Sorted by ascending id, which is not the menu order held in sortOrder.
        return MapperSupport.selectMultiple(database, database.buildSelect(database.equipmentCategoryTable.allColumns()).orderBy(database.equipmentCategoryTable.equipmentCategoryID.asc()),
                result -> extractEquipmentCategoryDef(database, result));
    }

    public static List<EquipmentCategoryDef> findAllSorted(SALCrossDatabase database) {
        // Sorted only by sortOrder. Two categories with the same sortOrder have no second sort
        // key, so their relative order is not fixed by this query.
        return MapperSupport.selectMultiple(database, database.buildSelect(database.equipmentCategoryTable.allColumns()).orderBy(database.equipmentCategoryTable.sortOrder.asc()),
                result -> extractEquipmentCategoryDef(database, result));
    }
    public static List<EquipmentCategoryDef> findAllPublishedSorted(SALCrossDatabase database) {
        // Uses the publish column itself as the condition, so only rows whose publish value is
        // true are returned. A null publish is not true, so those rows are left out. Rows are
        // ordered by sortOrder as in findAllSorted.
        return MapperSupport.selectMultiple(database, database.buildSelect(database.equipmentCategoryTable.allColumns()).where(database.equipmentCategoryTable.publish).orderBy(database.equipmentCategoryTable.sortOrder.asc()),
                result -> extractEquipmentCategoryDef(database, result));
    }

}
