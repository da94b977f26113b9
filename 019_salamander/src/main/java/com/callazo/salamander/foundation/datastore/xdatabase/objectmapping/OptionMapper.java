/*
 * Maps option table rows, one for each engineering option of an ICE, to OptionDefInstance objects
 * and back. Each finder builds a select, in some cases joined up through the ICE, ICE category and
 * equipment tables. It passes the select to MapperSupport, which converts each row with
 * extractOptionDef. On a failing query MapperSupport prints the error and gives null or an empty
 * list. add and save write the same seven columns from values, and add stores the number that
 * insert returns as the new ID. createOptionDef first creates a resource for the display name and
 * keeps only that resource's ID on the option.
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
 * Reads and writes the engineering options of ICEs.
 */
public class OptionMapper {

    public static OptionDef extractOptionDef(SALCrossDatabase database, Result result) throws DatabaseException {
        OptionDefInstance definition = new OptionDefInstance(database);
        definition.setID(result.get(database.optionTable.optionID));
        // Null iceID, resourceID and sortOrder columns become 0. Null flag columns read as false
        // through Boolean.TRUE.equals, so none of these fields receives null from a row.
        definition.setICEID(MapperSupport.zeroIfNull(result.get(database.optionTable.iceID)));
        definition.setReferenceName(result.get(database.optionTable.referenceName));
        definition.setResourceID(MapperSupport.zeroIfNull(result.get(database.optionTable.resourceID)));
        definition.setIsDefault(Boolean.TRUE.equals(result.get(database.optionTable.isDefault)));
        definition.setSortOrder(MapperSupport.zeroIfNull(result.get(database.optionTable.sortOrder)));
        definition.setPublish(Boolean.TRUE.equals(result.get(database.optionTable.publish)));
        definition.setBreaksZNRules(Boolean.TRUE.equals(result.get(database.optionTable.breaksZNRules)));
        return definition;
    }

    /**
     * The optionID column is not among these, so an update through save cannot change a row's key.
     */
    private static SetExpression[] values(SALCrossDatabase database, OptionDef definition) {
        return new SetExpression[] {
            database.optionTable.iceID.set(definition.getICEID()),
            database.optionTable.referenceName.set(definition.getReferenceName()),
            database.optionTable.resourceID.set(definition.getResourceID()),
            database.optionTable.isDefault.set(definition.isDefault()),
            database.optionTable.sortOrder.set(definition.getSortOrder()),
            database.optionTable.publish.set(definition.isPublish()),
            database.optionTable.breaksZNRules.set(definition.breaksZNRules())
        };
    }

    public static void add(SALCrossDatabase database, OptionDefInstance definition) throws DatabaseException {
        definition.setID(database.insert(values(database, definition)).longValue());
    }

    public static void save(SALCrossDatabase database, OptionDef definition) throws DatabaseException {
        // Updates only the row whose optionID equals the definition's ID.
        database.execute(database.buildUpdate(values(database, definition)).where(database.optionTable.optionID.eq(definition.getID())));
    }

    public static void delete(SALCrossDatabase database, long id) throws DatabaseException {
        database.execute(database.buildDelete(database.optionTable.tableSchema).where(database.optionTable.optionID.eq(id)));
    }

    /** The definition with this id; null for a null id or when there is none. */
    public static OptionDef findByID(SALCrossDatabase database, Long id) {
        if (id == null)
            return null;
        return MapperSupport.selectSingle(database, database.buildSelect(database.optionTable.allColumns()).where(database.optionTable.optionID.eq(id)),
                result -> extractOptionDef(database, result));
    }

    public static OptionDef createOptionDef(SALCrossDatabase database, String referenceName, Locale locale, String displayName,
                                            ICEDef iceDef, boolean isDefault, long sortOrder, boolean publish,
                                            boolean breaksZNRules) throws DatabaseException {
        OptionDefInstance option = new OptionDefInstance(database);
        option.setReferenceName(referenceName);
        // The resource for displayName in this locale is inserted first, because the option row
        // stores only the resource's ID and not the name itself.
        option.setResourceID(ResourceMapper.createResourceDef(database, locale, displayName, null).getID());
        option.setICE(iceDef);
        option.setIsDefault(isDefault);
        option.setSortOrder(sortOrder);
        option.setPublish(publish);
        option.setBreaksZNRules(breaksZNRules);
        add(database, option);
        return option;
    }
    public static List<OptionDef> findByICEID(SALCrossDatabase database, long iceID) {
        // Returns all options of one ICE, ordered by ascending sortOrder. No second sort key is
        // given, so options with equal sortOrder values come back in no set order.
        return MapperSupport.selectMultiple(database, database.buildSelect(database.optionTable.allColumns()).where(database.optionTable.iceID.eq(iceID)).orderBy(database.optionTable.sortOrder.asc()),
                result -> extractOptionDef(database, result));
    }
    public static List<OptionDef> findByICEIDandPublishedSorted(SALCrossDatabase database, long iceID) {
        // Same as findByICEID, but the publish column itself serves as an extra condition, so only
        // published options of the ICE are returned.
        return MapperSupport.selectMultiple(database, database.buildSelect(database.optionTable.allColumns()).where(database.optionTable.iceID.eq(iceID).and(database.optionTable.publish)).orderBy(database.optionTable.sortOrder.asc()),
                result -> extractOptionDef(database, result));
    }
    public static List<OptionDef> findByEquipmentID(SALCrossDatabase database, long equipmentID) {
        // The join runs from option to ICE to ICE category, so the filter can use the category's
        // equipmentID. The result is every option of every ICE under that equipment, in optionID
        // order.
        return MapperSupport.selectMultiple(database, database.buildSelect(database.optionTable.allColumns()).joinUsing(database.optionTable.iceForeignKey, database.iceTable.iceCategoryForeignKey).where(database.iceCategoryTable.equipmentID.eq(equipmentID)).orderBy(database.optionTable.optionID.asc()),
                result -> extractOptionDef(database, result));
    }
    public static OptionDef findByReferenceName(SALCrossDatabase database, String optionReferenceName, String equipmentReferenceName, String majorVersion, String minorVersion) {
        // Joins up to the equipment table, so an option reference name is matched only within one
        // equipment reference name plus its major and minor version. selectSingle reads only the
        // first row, and it returns null when no row matches or the query fails.
        return MapperSupport.selectSingle(database, database.buildSelect(database.optionTable.allColumns()).joinUsing(database.optionTable.iceForeignKey, database.iceTable.iceCategoryForeignKey, database.iceCategoryTable.equipmentForeignKey).where(database.optionTable.referenceName.eq(optionReferenceName).and(database.equipmentTable.referenceName.eq(equipmentReferenceName).and(database.equipmentTable.majorVersion.eq(majorVersion)).and(database.equipmentTable.minorVersion.eq(minorVersion)))),
                result -> extractOptionDef(database, result));
    }
    public static OptionDef findGlobalIceOptionByReferenceName(SALCrossDatabase database, String optionReferenceName, long iceID) {
        // Looks the name up within a single ICE, without a join. No order is set, so if several
        // rows match, whichever one comes first is used.
        return MapperSupport.selectSingle(database, database.buildSelect(database.optionTable.allColumns()).where(database.optionTable.referenceName.eq(optionReferenceName).and(database.optionTable.iceID.eq(iceID))),
                result -> extractOptionDef(database, result));
    }

}
