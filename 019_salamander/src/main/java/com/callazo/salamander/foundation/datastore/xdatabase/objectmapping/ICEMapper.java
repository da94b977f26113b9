/*
 * Maps rows of the ICE table to ICEDefInstance objects and back, and finds ICEs by id, category,
 * equipment, equipment version or reference name. extractICEDef is the row reader that every
 * finder passes to MapperSupport, and values supplies the same eleven column assignments to both
 * add and save. The equipment finders reach the equipment through the ICE's category, so they only
 * see ICEs that have a category. findGlobalICEByReferenceName looks only at rows whose category id
 * is null, and findByICECategory filters a category's list in memory by the tool type.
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
 * Reads and writes ICEs. An ICE of an equipment belongs to one of its ICE categories; a global ICE has no category.
 */
public class ICEMapper {

    public static ICEDef extractICEDef(SALCrossDatabase database, Result result) throws DatabaseException {
        ICEDefInstance definition = new ICEDefInstance(database);
        definition.setID(result.get(database.iceTable.iceID));
        // The category id is copied as read, so it stays null for a global ICE; resource id and
        // sort order pass through MapperSupport.zeroIfNull.
        definition.setICECategoryID(result.get(database.iceTable.iceCategoryID));
        definition.setReferenceName(result.get(database.iceTable.referenceName));
        definition.setResourceID(MapperSupport.zeroIfNull(result.get(database.iceTable.resourceID)));
        definition.setSortOrder(MapperSupport.zeroIfNull(result.get(database.iceTable.sortOrder)));
        // Boolean.TRUE.equals turns a null flag column into false, and the same holds for each
        // flag column below.
        definition.setDefaultSelected(Boolean.TRUE.equals(result.get(database.iceTable.defaultSelected)));
        definition.setHidden(Boolean.TRUE.equals(result.get(database.iceTable.hidden)));
        definition.setHasOption(Boolean.TRUE.equals(result.get(database.iceTable.hasOption)));
        definition.setShowInSpec(Boolean.TRUE.equals(result.get(database.iceTable.showInSpec)));
        definition.setShowInEngineering(Boolean.TRUE.equals(result.get(database.iceTable.showInEngineering)));
        definition.setBreaksZNRules(Boolean.TRUE.equals(result.get(database.iceTable.breaksZNRules)));
        definition.setPublish(Boolean.TRUE.equals(result.get(database.iceTable.publish)));
        return definition;
    }

    private static SetExpression[] values(SALCrossDatabase database, ICEDef definition) {
        // Only the columns listed here are written, and the id is not one of them, so save cannot
        // change the key.
        return new SetExpression[] {
            database.iceTable.iceCategoryID.set(definition.getICECategoryID()),
            database.iceTable.referenceName.set(definition.getReferenceName()),
            database.iceTable.resourceID.set(definition.getResourceID()),
            database.iceTable.sortOrder.set(definition.getSortOrder()),
            database.iceTable.defaultSelected.set(definition.isDefaultSelected()),
            database.iceTable.hidden.set(definition.isHidden()),
            database.iceTable.hasOption.set(definition.getHasOption()),
            database.iceTable.showInSpec.set(definition.isShowInSpec()),
            database.iceTable.showInEngineering.set(definition.isShowInEngineering()),
            database.iceTable.breaksZNRules.set(definition.breaksZNRules()),
            database.iceTable.publish.set(definition.isPublish())
        };
    }

    public static void add(SALCrossDatabase database, ICEDefInstance definition) throws DatabaseException {
        // The generated key returned by the insert is stored as the id; before this call the
        // instance has no row to save or delete against.
        definition.setID(database.insert(values(database, definition)).longValue());
    }

    public static void save(SALCrossDatabase database, ICEDef definition) throws DatabaseException {
        database.execute(database.buildUpdate(values(database, definition)).where(database.iceTable.iceID.eq(definition.getID())));
    }

    public static void delete(SALCrossDatabase database, long id) throws DatabaseException {
        database.execute(database.buildDelete(database.iceTable.tableSchema).where(database.iceTable.iceID.eq(id)));
    }

    /** The definition with this id; null for a null id or when there is none. */
    public static ICEDef findByID(SALCrossDatabase database, Long id) {
        if (id == null)
            return null;
        return MapperSupport.selectSingle(database, database.buildSelect(database.iceTable.allColumns()).where(database.iceTable.iceID.eq(id)),
                result -> extractICEDef(database, result));
    }

    public static List<ICEDef> findByIceCategoryID(SALCrossDatabase database, long iceCategoryID) {
        // Sorted by the ICE's own sort order within the one category.
        return MapperSupport.selectMultiple(database, database.buildSelect(database.iceTable.allColumns()).where(database.iceTable.iceCategoryID.eq(iceCategoryID)).orderBy(database.iceTable.sortOrder.asc()),
                result -> extractICEDef(database, result));
    }
    public static List<ICEDef> findByIceCategoryIDAndPublished(SALCrossDatabase database, long iceCategoryID) {
        // The publish column serves directly as the condition, so only ICEs whose publish flag is
        // true come back, in the same order as findByIceCategoryID.
        return MapperSupport.selectMultiple(database, database.buildSelect(database.iceTable.allColumns()).where(database.iceTable.iceCategoryID.eq(iceCategoryID).and(database.iceTable.publish)).orderBy(database.iceTable.sortOrder.asc()),
                result -> extractICEDef(database, result));
    }
    /** The ICEs of the category that the tool of the preferences shows (all of them for the admin tool). */
    public static List<ICEDef> findByICECategory(SALCrossDatabase database, long iceCategoryID,
                                                 com.callazo.salamander.foundation.connection.SalPreferences salPreferences) {
        // Filtering happens after the query, so the whole category is always read. getUiType() is
        // called once per ICE and must not return null, because a switch on a null enum throws
        // NullPointerException.
        List<ICEDef> shown = new ArrayList<ICEDef>();
        for (ICEDef ice : findByIceCategoryID(database, iceCategoryID)) {
            switch (salPreferences.getUiType()) {
                // Example: under the SPEC tool, an ICE with showInSpec true and showInEngineering
                // false is kept, while the ENGINEERING tool drops it.
                case SPEC:
                    if (ice.isShowInSpec())
                        shown.add(ice);
                    break;
                case ENGINEERING:
                    if (ice.isShowInEngineering())
                        shown.add(ice);
                    break;
                // Any other UI type, such as the admin tool, keeps every ICE.
                default:
                    shown.add(ice);
            }
        }
        return shown;
    }
    public static List<ICEDef> findICEByEquipmentID(SALCrossDatabase database, long equipmentID) {
        // A global ICE has a null category, so its joined equipment id can never equal the
        // argument and it is left out. Results are sorted by category order first, then by ICE
        // order inside each category.
        return MapperSupport.selectMultiple(database, database.buildSelect(database.iceTable.allColumns()).joinUsing(database.iceTable.iceCategoryForeignKey).where(database.iceCategoryTable.equipmentID.eq(equipmentID)).orderBy(database.iceCategoryTable.sortOrder.asc(), database.iceTable.sortOrder.asc()),
                result -> extractICEDef(database, result));
    }
    public static ICEDef findICEByReferenceNameAndEquipmentID(SALCrossDatabase database, String iceReferenceName, long equipmentID) {
        // The reference name is matched only within this equipment's categories, so a global ICE
        // with the same name is not found here.
        return MapperSupport.selectSingle(database, database.buildSelect(database.iceTable.allColumns()).joinUsing(database.iceTable.iceCategoryForeignKey).where(database.iceCategoryTable.equipmentID.eq(equipmentID).and(database.iceTable.referenceName.eq(iceReferenceName))),
                result -> extractICEDef(database, result));
    }
    public static ICEDef findByReferenceNameAndVersion(SALCrossDatabase database, String iceReferenceName, String equipmentReferenceName, String majorVersion, String minorVersion) {
        // The join runs from ICE to category to equipment, and the ICE name, equipment name, major
        // version and minor version must all match.
        return MapperSupport.selectSingle(database, database.buildSelect(database.iceTable.allColumns()).joinUsing(database.iceTable.iceCategoryForeignKey, database.iceCategoryTable.equipmentForeignKey).where(database.iceTable.referenceName.eq(iceReferenceName).and(database.equipmentTable.referenceName.eq(equipmentReferenceName).and(database.equipmentTable.majorVersion.eq(majorVersion)).and(database.equipmentTable.minorVersion.eq(minorVersion)))),
                result -> extractICEDef(database, result));
    }
    public static ICEDef findGlobalICEByReferenceName(SALCrossDatabase database, String iceReferenceName) {
        // The isNull condition on the category id separates a global ICE from an equipment's ICE
        // that shares its reference name.
        return MapperSupport.selectSingle(database, database.buildSelect(database.iceTable.allColumns()).where(database.iceTable.referenceName.eq(iceReferenceName).and(database.iceTable.iceCategoryID.isNull())),
                result -> extractICEDef(database, result));
    }

}
