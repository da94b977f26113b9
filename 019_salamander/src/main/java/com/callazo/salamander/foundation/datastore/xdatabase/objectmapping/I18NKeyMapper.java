/*
 * Stores and loads internationalisation keys, where each row holds an ID, a generated key and the
 * key text. Reads build a select, hand it to selectSingle or selectMultiple, and those run it
 * through runQuery and turn each row into a KeyDef with extractKeyDef. Both helpers catch
 * DatabaseException, print it, and return null or an empty list. Inserts and updates share one set
 * of column assignments. add writes the database-assigned ID back into the object. createKeyDef is
 * find-or-create by key text, and a new key also gets one translation per supported locale.
 */
package com.callazo.salamander.foundation.datastore.xdatabase.objectmapping;

import com.callazo.green.addonsupport.xdatabase.DatabaseException;
import com.callazo.green.addonsupport.xdatabase.DatabaseReadAccess;
import com.callazo.green.addonsupport.xdatabase.Query;
import com.callazo.green.addonsupport.xdatabase.QueryTask;
import com.callazo.green.addonsupport.xdatabase.Result;
import com.callazo.green.addonsupport.xdatabase.Update;
import com.callazo.green.addonsupport.xdatabase.dsl.SetExpression;
import com.callazo.salamander.foundation.datastore.definitions.i18n.KeyDef;
import com.callazo.salamander.foundation.datastore.definitions.i18n.SupportedLocaleDef;
import com.callazo.salamander.foundation.datastore.xdatabase.objects.KeyDefInstance;
import com.callazo.salamander.foundation.datastore.xdatabase.tables.SALCrossDatabase;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class I18NKeyMapper
{

    /**
     * Reads the current row only, so the caller must already have moved the result onto a row with
     * next(). Each call builds a new KeyDefInstance bound to the given database.
     */
    public static KeyDef extractKeyDef( final SALCrossDatabase database, final Result result) throws DatabaseException
    {
        KeyDefInstance definition = new KeyDefInstance( database );
        definition.setID(result.get(database.i18NKeyTable.i18nKeyID));
        definition.setGeneratedKey(result.get(database.i18NKeyTable.generatedKey));
        definition.setKeyText(result.get(database.i18NKeyTable.keyText));
        return definition;
    }

    /**
     * @param database The i18n database
     * @param keyText The keytext that this keydef references
     * @return Created keydef (or existing one if it such exists
     * @throws DatabaseException
     */
    public static KeyDef createKeyDef(SALCrossDatabase database, String keyText) throws DatabaseException
    {
        // Check if this already exists
        KeyDefInstance keyDef = (KeyDefInstance) findByKeyText(database, keyText);
        // The key is created only when no row has this exact key text. findByKeyText also returns
        // null when the query fails, so a failed lookup leads here as well.
        if (keyDef == null) {
            keyDef = new KeyDefInstance( database );
            keyDef.setKeyText(keyText);
            // The generated key is derived from the key text by the new instance itself, before
            // anything is written.
            keyDef.setGeneratedKey(keyDef.generateUniqueKey(keyText));
            // The insert runs before the translations are made, so keyDef already holds its
            // database-assigned ID when it is passed to createTranslationDef.
            add(database, keyDef);

            // Create associated translation entries for each supported locale
            List<SupportedLocaleDef> supportedLocales = SupportedLocaleMapper.findAll(database);
            for (SupportedLocaleDef supportedLocale : supportedLocales) {
                // Gives one translation per locale, made from the key text. With no supported
                // locales the key is stored with no translations.
                I18NTranslationMapper.createTranslationDef(database, supportedLocale, keyDef, keyText);
            }
        }
        return keyDef;
    }

    /**
     * insert returns the new row's ID as a Number. It is narrowed to long and stored, so later
     * save or delete calls can target the row.
     */
    private static void add( SALCrossDatabase database, KeyDefInstance definition ) throws DatabaseException
    {
        Number number = database.insert(buildInsertOrUpdateExpression(database, definition));
        definition.setID(number.longValue());
    }

    /**
     * Rewrites the generated key and key text of the row whose ID matches. The ID is not among the
     * assignments, so it never changes, and an unknown ID updates no row.
     */
    public static void save( SALCrossDatabase database, KeyDef definition ) throws DatabaseException
    {
        database.execute(database.buildUpdate(buildInsertOrUpdateExpression(database, definition))
                .where(database.i18NKeyTable.i18nKeyID.eq(definition.getID()))
        );
    }

    /**
     * The ID column is left out, so an insert lets the database assign it and an update keeps it.
     */
    private static SetExpression[] buildInsertOrUpdateExpression(
            SALCrossDatabase database,
            KeyDef definition)
    {
        return new SetExpression[]{
            database.i18NKeyTable.generatedKey.set(definition.getGeneratedKey()),
            database.i18NKeyTable.keyText.set(definition.getKeyText())
        };
    }

    /**
     * Removes only the key row. Translations and usages that point at this ID are not touched
     * here.
     */
    public static void delete( SALCrossDatabase database, long id ) throws DatabaseException
    {
        database.execute(new Update[]{database.buildDelete(database.i18NKeyTable.tableSchema)
                .where(database.i18NKeyTable.i18nKeyID.eq(id))
        });
    }

    public static List<KeyDef> findAll(final SALCrossDatabase database)
    {
        return selectMultiple(database, database
                .buildSelect(database.i18NKeyTable.allColumns()));
    }

    public static KeyDef findByID( final SALCrossDatabase database, final long id)
    {
        return selectSingle(database, database
                .buildSelect(database.i18NKeyTable.allColumns())
                .where(database.i18NKeyTable.i18nKeyID.eq(id)));
    }

    public static KeyDef findByKeyText( SALCrossDatabase database, final String keyText)
    {
        return selectSingle(database, database
                .buildSelect(database.i18NKeyTable.allColumns())
                .where(database.i18NKeyTable.keyText.eq(keyText)));
    }

    public static KeyDef findByGeneratedKey( SALCrossDatabase database, final String generatedKey)
    {
        return selectSingle(database, database
                .buildSelect(database.i18NKeyTable.allColumns())
                .where(database.i18NKeyTable.generatedKey.eq(generatedKey)));
    }
    
    /**
     * Joins each key to its usage rows and their equipment, and keeps rows whose equipment has the
     * internationalize flag set. Results are sorted by generated key ascending. A key used by two
     * such equipments comes back twice, once per usage row.
     */
    public static Collection<KeyDef> findKeysToExport(final SALCrossDatabase database) {
        List<KeyDef> keyDefs = selectMultiple(database,database
                .buildSelect(database.i18NKeyTable.allColumns())
                .joinUsing(database.i18NKeyUsageTable.keyForeignKey, database.i18NKeyUsageTable.equipmentForeignKey)
                .where(database.equipmentTable.internationalize)
                .orderBy(database.i18NKeyTable.generatedKey.asc())
        );
        // Duplicates come from the join fanning one key out to several usage rows.
        return purgeDuplicateKeyDefs(keyDefs);
    }

    /**
     * Keeps the first of each group of equal elements and preserves the sorted order. Equality is
     * KeyDef's equals, tested with a linear contains for each element, so the cost is quadratic in
     * the row count.
     */
    private static Collection<KeyDef> purgeDuplicateKeyDefs(List<KeyDef> foundKeyDefs)
    {
        List<KeyDef> uniqueKeyDefs = new ArrayList<>();
        for (KeyDef foundKeyDef : foundKeyDefs) {
            if (!uniqueKeyDefs.contains(foundKeyDef)) {
                uniqueKeyDefs.add(foundKeyDef);
            }
        }
        return uniqueKeyDefs;
    }

    /**
     * Returns the first row only and ignores any further rows. It returns null both for no match
     * and for a query error, so callers cannot tell the two apart.
     */
    private static KeyDef selectSingle(final SALCrossDatabase database, final Query query)
    {
        try {
            return database.runQuery(new QueryTask<KeyDef>() {
                @Override
                public KeyDef execute(DatabaseReadAccess databaseReadAccess) throws DatabaseException
                {
                    Result result = databaseReadAccess.execute(query);
                    if (!result.next()) {
                        return null;
                    }
                    return I18NKeyMapper.extractKeyDef(database, result);
                }
            });
        } catch(DatabaseException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Collects every row in result order. On error it returns an immutable empty list, so callers
     * must not add to the result.
     */
    private static List<KeyDef> selectMultiple(final SALCrossDatabase database, final Query query)
    {
        try {
            return database.runQuery(new QueryTask<List<KeyDef>>() {
                @Override
                public List<KeyDef> execute(DatabaseReadAccess databaseReadAccess) throws DatabaseException
                {
                    List<KeyDef> definitions = new ArrayList<>();
                    Result result = databaseReadAccess.execute(query);
                    while (result.next()) {
                        KeyDef definition = I18NKeyMapper.extractKeyDef(database, result);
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
