/*
 * Stores and loads key usages, where each row links a key to a parent row, named by table and ID,
 * and optionally to an equipment. Reads follow the same pattern as the key mapper: queries are run
 * through selectSingle or selectMultiple, which turn rows into KeyUsageDef objects and swallow
 * DatabaseException. The equipment ID can be null. Finders that ask for "no equipment" therefore
 * load by the other columns and drop rows with a non-null equipment ID in Java. createKeyUsageDef
 * is find-or-create on parent ID, parent table, equipment and key.
 */
package com.callazo.salamander.foundation.datastore.xdatabase.objectmapping;

import com.callazo.green.addonsupport.xdatabase.DatabaseException;
import com.callazo.green.addonsupport.xdatabase.DatabaseReadAccess;
import com.callazo.green.addonsupport.xdatabase.Query;
import com.callazo.green.addonsupport.xdatabase.QueryTask;
import com.callazo.green.addonsupport.xdatabase.Result;
import com.callazo.green.addonsupport.xdatabase.Update;
import com.callazo.green.addonsupport.xdatabase.dsl.SetExpression;
import com.callazo.salamander.foundation.datastore.definitions.EquipmentDef;
import com.callazo.salamander.foundation.datastore.definitions.i18n.KeyDef;
import com.callazo.salamander.foundation.datastore.definitions.i18n.KeyUsageDef;
import com.callazo.salamander.foundation.datastore.xdatabase.objects.KeyUsageDefInstance;
import com.callazo.salamander.foundation.datastore.xdatabase.tables.SALCrossDatabase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class I18NKeyUsageMapper
{

    /**
     * The equipment ID is read as-is and may be null for a usage with no equipment, which several
     * finders test for. The caller must already have advanced the result onto a row.
     */
    public static KeyUsageDef extractKeyUsageDef(final SALCrossDatabase database, final Result result) throws DatabaseException
    {
        KeyUsageDefInstance definition = new KeyUsageDefInstance( database );
        definition.setID(result.get(database.i18NKeyUsageTable.i18nKeyUsageID));
        definition.setParentTable(result.get(database.i18NKeyUsageTable.parentTable));
        definition.setParentId(result.get(database.i18NKeyUsageTable.parentID));
        definition.setKeyID(result.get(database.i18NKeyUsageTable.i18nKeyID));

        definition.setEquipmentID(result.get(database.i18NKeyUsageTable.equipmentID));


        return definition;
    }

    /**
     * @param database The i18n database
     * @param parentID The id for the DataStore table that is using this keydef
     * @param parentTable The table that is using the keydef
     * @param equipmentDef The equipmentDef for which this is not null.
     * @param keyDef the KeyDef for this keyusagedef
     * @return Created keyusagedef
     * @throws DatabaseException
     */
    public static KeyUsageDef createKeyUsageDef(
            SALCrossDatabase database,
            long parentID,
            String parentTable,
            EquipmentDef equipmentDef,
            KeyDef keyDef
    ) throws DatabaseException
    {
        // Check if this already exists
        Long equipmentID = null;
        // equipmentID stays null when no equipment is given, and the lookup then matches only
        // usages with no equipment.
        if (equipmentDef != null) {
            equipmentID = equipmentDef.getID();
        }
        // Unlike the public finders, findExistingUsage lets DatabaseException escape. A failed
        // lookup therefore reaches the caller instead of looking like "not found" and inserting a
        // duplicate.
        KeyUsageDefInstance keyUsageDef = (KeyUsageDefInstance) findExistingUsage(
                database,
                parentID,
                parentTable,
                equipmentID,
                keyDef.getID()
        );
        if (keyUsageDef == null) {
            keyUsageDef = new KeyUsageDefInstance( database );
            keyUsageDef.setParentTable(parentTable);
            keyUsageDef.setParentId(parentID);
            keyUsageDef.setKeyDef(keyDef);
            // The equipment is set only when one is given, so a usage without equipment keeps an
            // empty equipment link.
            if (equipmentDef != null) {
                keyUsageDef.setEquipment(equipmentDef);
            }
            // The insert stores the generated ID on keyUsageDef before it is returned.
            add(database, keyUsageDef);
        }
        return keyUsageDef;
    }

    /**
     * The query filters on parent ID, table and key only. The equipment is compared per row in
     * Java so that a null equipmentID is treated as a value of its own. For example, rows for
     * parent 4 with equipment 7 and null: asking for 7 returns the first row, asking for null
     * returns the second, and the first match wins.
     */
    private static KeyUsageDef findExistingUsage(final SALCrossDatabase database, final long parentID,
            final String parentTable, final Long equipmentID, final long keyID) throws DatabaseException
    {
        final Query query = database
                .buildSelect(database.i18NKeyUsageTable.allColumns())
                .where(database.i18NKeyUsageTable.parentID.eq(parentID)
                .and(database.i18NKeyUsageTable.parentTable.eq(parentTable))
                .and(database.i18NKeyUsageTable.i18nKeyID.eq(keyID)));
        return database.runQuery(new QueryTask<KeyUsageDef>() {
            @Override
            public KeyUsageDef execute(DatabaseReadAccess databaseReadAccess) throws DatabaseException
            {
                Result result = databaseReadAccess.execute(query);
                while (result.next()) {
                    KeyUsageDef definition = I18NKeyUsageMapper.extractKeyUsageDef(database, result);
                    // Null asks for a null equipment ID; otherwise equals compares the boxed Long
                    // values, never by reference.
                    if (equipmentID == null ? definition.getEquipmentID() == null
                            : equipmentID.equals(definition.getEquipmentID())) {
                        return definition;
                    }
                }
                return null;
            }
        });
    }

    private static void add( SALCrossDatabase database, KeyUsageDefInstance definition ) throws DatabaseException
    {
        Number number = database.insert(buildInsertOrUpdateExpression(database, definition));
        definition.setID(number.longValue());
    }

    /**
     * Rewrites all four columns of the row with this ID. The ID itself is not among the
     * assignments.
     */
    public static void save( SALCrossDatabase database, KeyUsageDef definition ) throws DatabaseException
    {
        database.execute(database.buildUpdate(buildInsertOrUpdateExpression(database, definition))
                .where(database.i18NKeyUsageTable.i18nKeyUsageID.eq(definition.getID()))
        );
    }

    /**
     * The ID is left out so that insert lets the database assign it and update keeps it.
     */
    private static SetExpression[] buildInsertOrUpdateExpression(
            SALCrossDatabase database,
            KeyUsageDef definition)
    {
        return new SetExpression[]{
            database.i18NKeyUsageTable.parentTable.set(definition.getParentTable()),
            database.i18NKeyUsageTable.parentID.set(definition.getParentId()),
            database.i18NKeyUsageTable.i18nKeyID.set(definition.getKeyID()),
            database.i18NKeyUsageTable.equipmentID.set(definition.getEquipmentID())
        };
    }

    /**
     * Deletes a single usage row by ID. The key it refers to stays.
     */
    public static void delete( SALCrossDatabase database, long id ) throws DatabaseException
    {
        database.execute(new Update[]{database.buildDelete(database.i18NKeyUsageTable.tableSchema)
                .where(database.i18NKeyUsageTable.i18nKeyUsageID.eq(id))
        });
    }

    public static List<KeyUsageDef> findAll(final SALCrossDatabase database)
    {
        return selectMultiple(database, database
                .buildSelect(database.i18NKeyUsageTable.allColumns()));
    }

    public static KeyUsageDef findByID( final SALCrossDatabase database, final long id)
    {
        return selectSingle(database, database
                .buildSelect(database.i18NKeyUsageTable.allColumns())
                .where(database.i18NKeyUsageTable.i18nKeyUsageID.eq(id)));
    }

    public static List<KeyUsageDef> findByKeyID( SALCrossDatabase database, final long keyID)
    {
        return selectMultiple(database, database
                .buildSelect(database.i18NKeyUsageTable.allColumns())
                .where(database.i18NKeyUsageTable.i18nKeyID.eq(keyID)));

    }

    /**
     * Takes a primitive long, so it cannot ask for usages with no equipment. Use
     * findNotAssociatedWithEquipment or the NoEquipment finder for those.
     */
    public static List<KeyUsageDef> findByEquipmentID( SALCrossDatabase database, final long equipmentID)
    {
        return selectMultiple(database, database
                .buildSelect(database.i18NKeyUsageTable.allColumns())
                .where(database.i18NKeyUsageTable.equipmentID.eq(equipmentID)));
    }

    /**
     * @param database The i18n database
     * @return All keyusagedefs that are not associated with a piece of equipment
     */
    public static List<KeyUsageDef> findNotAssociatedWithEquipment(final SALCrossDatabase database)
    {
        // Loads the whole table and filters in memory, so its cost grows with every usage row. On
        // a query error findAll returns an immutable empty list, and the loop then never reaches
        // remove.
        List<KeyUsageDef> usageDefs = findAll(database);
        for (Iterator<KeyUsageDef> iterator = usageDefs.iterator(); iterator.hasNext(); ) {
            KeyUsageDef keyUsageDef = iterator.next();
            // Any usage tied to an equipment is dropped, which leaves only equipment-free usages.
            if (keyUsageDef.getEquipmentID() != null) {
                iterator.remove();
            }
        }
        return usageDefs;
    }

    public static List<KeyUsageDef> findByParentIDAndTable(final SALCrossDatabase database, final long parentID, final String parentTable)
    {
        return selectMultiple(database, database
                .buildSelect(database.i18NKeyUsageTable.allColumns())
                .where(database.i18NKeyUsageTable.parentID.eq(parentID)
                .and(database.i18NKeyUsageTable.parentTable.eq(parentTable))));
    }

    public static KeyUsageDef findByParentIDTableEquipmentAndKey(
            final SALCrossDatabase database,
            final long parentID,
            final String parentTable,
            final Long equipmentID,
            final long keyID
    )
    {
        // With an equipment, the database filters on all four columns and the first row is
        // returned. Without one, rows are loaded by parent and key, and those with an equipment
        // are dropped.
        if (equipmentID != null) {
            return selectSingle(database, database
                    .buildSelect(database.i18NKeyUsageTable.allColumns())
                    .where(database.i18NKeyUsageTable.parentID.eq(parentID)
                    .and(database.i18NKeyUsageTable.parentTable.eq(parentTable))
                    .and(database.i18NKeyUsageTable.equipmentID.eq(equipmentID))
                    .and(database.i18NKeyUsageTable.i18nKeyID.eq(keyID)))
            );
        } else {
            List<KeyUsageDef> keyUsages = selectMultiple(database, database
                    .buildSelect(database.i18NKeyUsageTable.allColumns())
                    .where(database.i18NKeyUsageTable.parentID.eq(parentID)
                    .and(database.i18NKeyUsageTable.parentTable.eq(parentTable))
                    .and(database.i18NKeyUsageTable.i18nKeyID.eq(keyID)))
            );
            // Example: parent 4, key 3, rows with equipment 5 and with none. Asking with null
            // drops the equipment 5 row and returns the other one.
            for (Iterator<KeyUsageDef> iterator = keyUsages.iterator(); iterator.hasNext(); ) {
                KeyUsageDef keyUsageDef = iterator.next();
                if (keyUsageDef.getEquipmentID() != null) {
                    iterator.remove();
                }
            }
            if (keyUsages.isEmpty()) {
                return null;
            } else {
                // If several usages without equipment exist, the first in result order is
                // returned.
                return keyUsages.get(0);
            }
        }
    }

    /**
     * equipmentID is a primitive long, so only usages with that exact equipment are returned and
     * null-equipment rows never match.
     */
    public static List<KeyUsageDef> findByParentIDAndTableAndEquipment(
            final SALCrossDatabase database,
            final long parentID,
            final String parentTable,
            final long equipmentID
    )
    {
        return selectMultiple(database, database
                .buildSelect(database.i18NKeyUsageTable.allColumns())
                .where(database.i18NKeyUsageTable.parentID.eq(parentID)
                .and(database.i18NKeyUsageTable.parentTable.eq(parentTable))
                .and(database.i18NKeyUsageTable.equipmentID.eq(equipmentID)))
        );
    }

    /**
     * Same query as findByParentIDAndTable, then rows with any equipment are removed in memory.
     */
    public static List<KeyUsageDef> findByParentIDAndTableWithNoEquipment(
            final SALCrossDatabase database,
            final long parentID,
            final String parentTable
    )
    {
        List<KeyUsageDef> usages = selectMultiple(database, database
                .buildSelect(database.i18NKeyUsageTable.allColumns())
                .where(database.i18NKeyUsageTable.parentID.eq(parentID)
                .and(database.i18NKeyUsageTable.parentTable.eq(parentTable)))
        );
        for (Iterator<KeyUsageDef> iterator = usages.iterator(); iterator.hasNext(); ) {
            KeyUsageDef keyUsageDef = iterator.next();
            if (keyUsageDef.getEquipmentID() != null) {
                iterator.remove();
            }
        }
        return usages;
    }
    /**
     * Returns every usage of one key for the parent, whatever its equipment. Unlike the other
     * finders it is an instance method, so it needs an I18NKeyUsageMapper object.
     */
    public List<KeyUsageDef> findByIDAndParentIDAndTable(
            final SALCrossDatabase database,
            final long parentID,
            final String parentTable,
            final long keyID
    )
    {
        return selectMultiple(database, database
                .buildSelect(database.i18NKeyUsageTable.allColumns())
                .where(database.i18NKeyUsageTable.parentID.eq(parentID)
                .and(database.i18NKeyUsageTable.parentTable.eq(parentTable))
                .and(database.i18NKeyUsageTable.i18nKeyID.eq(keyID)))
        );
    }

    /**
     * Returns the first row or null. It also returns null after printing a DatabaseException, so
     * no match and failure look the same.
     */
    private static KeyUsageDef selectSingle(final SALCrossDatabase database, final Query query)
    {
        try {
            return database.runQuery(new QueryTask<KeyUsageDef>() {
                @Override
                public KeyUsageDef execute(DatabaseReadAccess databaseReadAccess) throws DatabaseException
                {
                    Result result = databaseReadAccess.execute(query);
                    if (!result.next()) {
                        return null;
                    }
                    return I18NKeyUsageMapper.extractKeyUsageDef(database, result);
                }
            });
        } catch(DatabaseException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns rows in result order. On error it returns an immutable empty list.
     */
    private static List<KeyUsageDef> selectMultiple(final SALCrossDatabase database, final Query query)
    {
        try {
            return database.runQuery(new QueryTask<List<KeyUsageDef>>() {
                @Override
                public List<KeyUsageDef> execute(DatabaseReadAccess databaseReadAccess) throws DatabaseException
                {
                    List<KeyUsageDef> definitions = new ArrayList<>();
                    Result result = databaseReadAccess.execute(query);
                    while (result.next()) {
                        KeyUsageDef definition = I18NKeyUsageMapper.extractKeyUsageDef(database, result);
                        definitions.add(definition);
                    }
                    return definitions;
                }
            });
        } catch (DatabaseException e) {
            e.printStackTrace();
            return Collections.emptyList();
        }
    }
}
