/*
 * Maps rows of the bacViewScreen table to BacviewScreenDefInstance objects and back.
 * extractBacviewScreenDef reads a row, and values lists the columns that add and save write. The
 * finders select by id, by equipment ordered by sort order, or by screen name within one
 * equipment. createBacviewScreen links the screen to an equipment and inserts it.
 * BACViewTextMapper looks screens up by name through findByScreenName.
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
 * Reads and writes the BACview screens of equipment definitions.
 */
public class BACViewScreenMapper {

    public static BacviewScreenDef extractBacviewScreenDef(SALCrossDatabase database, Result result) throws DatabaseException {
        BacviewScreenDefInstance definition = new BacviewScreenDefInstance(database);
        definition.setID(result.get(database.bacViewScreenTable.bacviewScreenID));
        definition.setEquipmentID(MapperSupport.zeroIfNull(result.get(database.bacViewScreenTable.equipmentID)));
        definition.setScreenName(result.get(database.bacViewScreenTable.screenName));
        // Boolean.TRUE.equals turns a null systemScreen column into false. The equipment id and
        // sort order pass through zeroIfNull.
        definition.setSystemScreen(Boolean.TRUE.equals(result.get(database.bacViewScreenTable.systemScreen)));
        definition.setSortOrder(MapperSupport.zeroIfNull(result.get(database.bacViewScreenTable.sortOrder)));
        return definition;
    }

    /**
     * Excludes the key column, which add takes from the insert and save uses only in its where
     * clause.
     */
    private static SetExpression[] values(SALCrossDatabase database, BacviewScreenDef definition) {
        return new SetExpression[] {
            database.bacViewScreenTable.equipmentID.set(definition.getEquipmentID()),
            database.bacViewScreenTable.screenName.set(definition.getScreenName()),
            database.bacViewScreenTable.systemScreen.set(definition.isSystemScreen()),
            database.bacViewScreenTable.sortOrder.set(definition.getSortOrder())
        };
    }

    public static void add(SALCrossDatabase database, BacviewScreenDefInstance definition) throws DatabaseException {
        // Stores the key the insert returns as the screen's id, so later save and delete calls hit
        // this row.
        definition.setID(database.insert(values(database, definition)).longValue());
    }

    public static void save(SALCrossDatabase database, BacviewScreenDef definition) throws DatabaseException {
        database.execute(database.buildUpdate(values(database, definition)).where(database.bacViewScreenTable.bacviewScreenID.eq(definition.getID())));
    }

    public static void delete(SALCrossDatabase database, long id) throws DatabaseException {
        database.execute(database.buildDelete(database.bacViewScreenTable.tableSchema).where(database.bacViewScreenTable.bacviewScreenID.eq(id)));
    }

    /** The definition with this id; null for a null id or when there is none. */
    public static BacviewScreenDef findByID(SALCrossDatabase database, Long id) {
        if (id == null)
            return null;
        return MapperSupport.selectSingle(database, database.buildSelect(database.bacViewScreenTable.allColumns()).where(database.bacViewScreenTable.bacviewScreenID.eq(id)),
                result -> extractBacviewScreenDef(database, result));
    }

    public static BacviewScreenDef createBacviewScreen(SALCrossDatabase database, EquipmentDef equipmentDef, String screenName,
                                                       boolean systemScreen, long sortOrder) throws DatabaseException {
        BacviewScreenDefInstance screen = new BacviewScreenDefInstance(database);
        screen.setEquipment(equipmentDef);
        screen.setScreenName(screenName);
        screen.setSystemScreen(systemScreen);
        // The sort order is stored as given, and findByEquipmentIDSorted lists screens by it; for
        // example, orders 2, 0 and 1 come back as 0, 1, 2.
        screen.setSortOrder(sortOrder);
        add(database, screen);
        return screen;
    }
    public static List<BacviewScreenDef> findByEquipmentIDSorted(SALCrossDatabase database, long equipmentID) {
        // Orders by sortOrder only, so this query gives screens that share a sort order no fixed
        // order between them.
        return MapperSupport.selectMultiple(database, database.buildSelect(database.bacViewScreenTable.allColumns()).where(database.bacViewScreenTable.equipmentID.eq(equipmentID)).orderBy(database.bacViewScreenTable.sortOrder.asc()),
                result -> extractBacviewScreenDef(database, result));
    }
    public static BacviewScreenDef findByScreenName(SALCrossDatabase database, String screenName, long equipmentID) {
        // A screen name is looked up only among the screens of the one equipment. Ascending id
        // order fixes which row comes first if the name repeats there.
        return MapperSupport.selectSingle(database, database.buildSelect(database.bacViewScreenTable.allColumns()).where(database.bacViewScreenTable.screenName.eq(screenName).and(database.bacViewScreenTable.equipmentID.eq(equipmentID))).orderBy(database.bacViewScreenTable.bacviewScreenID.asc()),
                result -> extractBacviewScreenDef(database, result));
    }

}
