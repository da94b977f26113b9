/*
 * Maps rows of the ICE-category table to ICECategoryDef objects and back. A row belongs to one
 * equipment and carries a resource id, a sort order and four boolean flags. extractICECategoryDef
 * reads a row and values builds the assignments for insert and update. add stores the generated
 * key that save and delete use. createICECategoryDef stores the display name as a resource before
 * inserting. The finders list the categories of one equipment by sortOrder, optionally filtered on
 * one flag column.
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
 * Reads and writes the ICE categories of equipment definitions.
 */
public class ICECategoryMapper {

    /**
     * Each of the four flag columns goes through Boolean.TRUE.equals, so a null column reads as
     * false. The ids and sortOrder go through zeroIfNull.
     */
    public static ICECategoryDef extractICECategoryDef(SALCrossDatabase database, Result result) throws DatabaseException {
        ICECategoryDefInstance definition = new ICECategoryDefInstance(database);
        definition.setID(result.get(database.iceCategoryTable.iceCategoryID));
        definition.setEquipmentID(MapperSupport.zeroIfNull(result.get(database.iceCategoryTable.equipmentID)));
        definition.setResourceID(MapperSupport.zeroIfNull(result.get(database.iceCategoryTable.resourceID)));
        definition.setIsMultiSelect(Boolean.TRUE.equals(result.get(database.iceCategoryTable.multiselect)));
        definition.setSortOrder(MapperSupport.zeroIfNull(result.get(database.iceCategoryTable.sortOrder)));
        definition.setShowInSpec(Boolean.TRUE.equals(result.get(database.iceCategoryTable.showInSpec)));
        definition.setShowInEngineering(Boolean.TRUE.equals(result.get(database.iceCategoryTable.showInEngineering)));
        definition.setPublish(Boolean.TRUE.equals(result.get(database.iceCategoryTable.publish)));
        return definition;
    }

    /**
     * Leaves out iceCategoryID, so the key is generated on insert and never rewritten on update.
     */
    private static SetExpression[] values(SALCrossDatabase database, ICECategoryDef definition) {
        return new SetExpression[] {
            database.iceCategoryTable.equipmentID.set(definition.getEquipmentID()),
            database.iceCategoryTable.resourceID.set(definition.getResourceID()),
            database.iceCategoryTable.multiselect.set(definition.isMultiSelect()),
            database.iceCategoryTable.sortOrder.set(definition.getSortOrder()),
            database.iceCategoryTable.showInSpec.set(definition.isShowInSpec()),
            database.iceCategoryTable.showInEngineering.set(definition.isShowInEngineering()),
            database.iceCategoryTable.publish.set(definition.isPublish())
        };
    }

    public static void add(SALCrossDatabase database, ICECategoryDefInstance definition) throws DatabaseException {
        // Stores the generated key on the category.
        definition.setID(database.insert(values(database, definition)).longValue());
    }

    public static void save(SALCrossDatabase database, ICECategoryDef definition) throws DatabaseException {
        // Rewrites all non-key columns of the row with this id.
        database.execute(database.buildUpdate(values(database, definition)).where(database.iceCategoryTable.iceCategoryID.eq(definition.getID())));
    }

    public static void delete(SALCrossDatabase database, long id) throws DatabaseException {
        database.execute(database.buildDelete(database.iceCategoryTable.tableSchema).where(database.iceCategoryTable.iceCategoryID.eq(id)));
    }

    /** The definition with this id; null for a null id or when there is none. */
    public static ICECategoryDef findByID(SALCrossDatabase database, Long id) {
        if (id == null)
            return null;
        return MapperSupport.selectSingle(database, database.buildSelect(database.iceCategoryTable.allColumns()).where(database.iceCategoryTable.iceCategoryID.eq(id)),
                result -> extractICECategoryDef(database, result));
    }

    /**
     * Creates a resource row and then the category row, in that order, so that the category can
     * refer to the resource id. The returned category already carries its generated id.
     */
    public static ICECategoryDef createICECategoryDef(SALCrossDatabase database, Locale locale, String displayName,
                                                      boolean isMultiSelect, EquipmentDef equipmentDef, long sortOrder,
                                                      boolean showInSpec, boolean showInEngineering, boolean publish) throws DatabaseException {
        ICECategoryDefInstance category = new ICECategoryDefInstance(database);
        // The display name is stored as the resource's localized name for this locale, with null
        // data.
        category.setResourceID(ResourceMapper.createResourceDef(database, locale, displayName, null).getID());
        category.setIsMultiSelect(isMultiSelect);
        category.setEquipment(equipmentDef);
        category.setSortOrder(sortOrder);
        category.setShowInSpec(showInSpec);
        category.setShowInEngineering(showInEngineering);
        category.setPublish(publish);
        add(database, category);
        return category;
    }
    public static List<ICECategoryDef> findByEquipmentID(SALCrossDatabase database, long equipmentID) {
        // Sorted only by sortOrder. Categories with equal sortOrder have no second sort key.
        return MapperSupport.selectMultiple(database, database.buildSelect(database.iceCategoryTable.allColumns()).where(database.iceCategoryTable.equipmentID.eq(equipmentID)).orderBy(database.iceCategoryTable.sortOrder.asc()),
                result -> extractICECategoryDef(database, result));
    }
    public static List<ICECategoryDef> findByEquipmentIDAndPublished(SALCrossDatabase database, long equipmentID) {
        // The publish column itself is the extra condition, so rows whose publish is false or null
        // are left out.
        return MapperSupport.selectMultiple(database, database.buildSelect(database.iceCategoryTable.allColumns()).where(database.iceCategoryTable.equipmentID.eq(equipmentID).and(database.iceCategoryTable.publish)).orderBy(database.iceCategoryTable.sortOrder.asc()),
                result -> extractICECategoryDef(database, result));
    }
    public static List<ICECategoryDef> findByEquipmentIDAndShowInSpec(SALCrossDatabase database, long equipmentID) {
        // Same shape as the published finder, but it filters on showInSpec.
        return MapperSupport.selectMultiple(database, database.buildSelect(database.iceCategoryTable.allColumns()).where(database.iceCategoryTable.equipmentID.eq(equipmentID).and(database.iceCategoryTable.showInSpec)).orderBy(database.iceCategoryTable.sortOrder.asc()),
                result -> extractICECategoryDef(database, result));
    }
    public static List<ICECategoryDef> findByEquipmentIDAndShowInEngineering(SALCrossDatabase database, long equipmentID) {
        // Same shape again, but it filters on showInEngineering.
        return MapperSupport.selectMultiple(database, database.buildSelect(database.iceCategoryTable.allColumns()).where(database.iceCategoryTable.equipmentID.eq(equipmentID).and(database.iceCategoryTable.showInEngineering)).orderBy(database.iceCategoryTable.sortOrder.asc()),
                result -> extractICECategoryDef(database, result));
    }

}
