/*
 * Stores and loads the last-file records, each a byte array tied to a supported locale ID. Reads
 * go through selectSingle or selectMultiple, which run the query via runQuery, build LastFileDef
 * objects with extractLastFileDef, and turn DatabaseException into null or an empty list. Inserts
 * and updates share one pair of column assignments, and add writes the database-assigned ID back.
 * createLastFileDef always inserts, so a locale can end up with several records, all returned by
 * findBySupportedLocale.
 */
package com.callazo.salamander.foundation.datastore.xdatabase.objectmapping;

import com.callazo.green.addonsupport.xdatabase.DatabaseException;
import com.callazo.green.addonsupport.xdatabase.DatabaseReadAccess;
import com.callazo.green.addonsupport.xdatabase.Query;
import com.callazo.green.addonsupport.xdatabase.QueryTask;
import com.callazo.green.addonsupport.xdatabase.Result;
import com.callazo.green.addonsupport.xdatabase.Update;
import com.callazo.green.addonsupport.xdatabase.dsl.SetExpression;
import com.callazo.salamander.foundation.datastore.definitions.i18n.LastFileDef;
import com.callazo.salamander.foundation.datastore.definitions.i18n.SupportedLocaleDef;
import com.callazo.salamander.foundation.datastore.xdatabase.objects.LastFileDefInstance;
import com.callazo.salamander.foundation.datastore.xdatabase.tables.SALCrossDatabase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class I18NLastFileMapper
{

    /**
     * Copies the row's ID, raw bytes and locale ID into a new instance. The caller must already
     * have advanced the result onto a row.
     */
    public static LastFileDef extractLastFileDef(final SALCrossDatabase database, final Result result) throws DatabaseException
    {
        LastFileDefInstance definition = new LastFileDefInstance( database );
        definition.setID(result.get(database.i18NLastFileTable.i18nLastFileID));
        byte[] data = result.get(database.i18NLastFileTable.data);
        definition.setData(data);
        definition.setSupportedLocaleID(result.get(database.i18NLastFileTable.supportedLocaleID));
        return definition;
    }

    /**
     * No existing record for the locale is looked up or replaced, so every call adds another row.
     */
    public static LastFileDef createLastFileDef(SALCrossDatabase database, SupportedLocaleDef localeDef, byte[] filebytes) throws DatabaseException
    {
        LastFileDefInstance lastFileDef = new LastFileDefInstance( database );
        lastFileDef.setSupportedLocaleDef(localeDef);
        lastFileDef.setData(filebytes);
        // The insert writes the locale ID read back from lastFileDef, so setSupportedLocaleDef
        // must come before add.
        add(database, lastFileDef);
        return lastFileDef;
    }

    /**
     * The Number returned by insert is taken as the new row's ID and stored on the definition.
     */
    private static void add( SALCrossDatabase database, LastFileDefInstance definition ) throws DatabaseException
    {
        Number number = database.insert(buildInsertOrUpdateExpression(database, definition));
        definition.setID(number.longValue());
    }

    /**
     * Overwrites both the bytes and the locale of the row with this ID. An ID with no row updates
     * nothing.
     */
    public static void save( SALCrossDatabase database, LastFileDef definition ) throws DatabaseException
    {
        database.execute(database.buildUpdate(buildInsertOrUpdateExpression(database, definition))
                .where(database.i18NLastFileTable.i18nLastFileID.eq(definition.getID()))
        );
    }

    /**
     * The ID is not assigned, so inserts get a database ID and updates keep the existing one.
     */
    private static SetExpression[] buildInsertOrUpdateExpression(
            SALCrossDatabase database,
            LastFileDef definition)
    {
        return new SetExpression[]{
            database.i18NLastFileTable.data.set(definition.getData()),
            database.i18NLastFileTable.supportedLocaleID.set(definition.getSupportedLocaleID())
        };
    }

    /**
     * Deletes one record by its ID.
     */
    public static void delete( SALCrossDatabase database, long id ) throws DatabaseException
    {
        database.execute(new Update[]{database.buildDelete(database.i18NLastFileTable.tableSchema)
                .where(database.i18NLastFileTable.i18nLastFileID.eq(id))
        });
    }

    public static List<LastFileDef> findAll(final SALCrossDatabase database)
    {
        return selectMultiple(database, database
                .buildSelect(database.i18NLastFileTable.allColumns()));
    }

    public static LastFileDef findByID( final SALCrossDatabase database, final long id)
    {
        return selectSingle(database, database
                .buildSelect(database.i18NLastFileTable.allColumns())
                .where(database.i18NLastFileTable.i18nLastFileID.eq(id)));
    }
    
    /**
     * Returns every record for the locale, in whatever order the unsorted query yields.
     */
    public static List<LastFileDef> findBySupportedLocale(SALCrossDatabase database, final long supportedLocaleID) {
        return selectMultiple(database,database
                .buildSelect(database.i18NLastFileTable.allColumns())
                .where(database.i18NLastFileTable.supportedLocaleID.eq(supportedLocaleID))
        );
    }

    /**
     * Returns the first row, or null both for no match and for a printed DatabaseException.
     */
    private static LastFileDef selectSingle(final SALCrossDatabase database, final Query query)
    {
        try {
            return database.runQuery(new QueryTask<LastFileDef>() {
                @Override
                public LastFileDef execute(DatabaseReadAccess databaseReadAccess) throws DatabaseException
                {
                    Result result = databaseReadAccess.execute(query);
                    if (!result.next()) {
                        return null;
                    }
                    return I18NLastFileMapper.extractLastFileDef(database, result);
                }
            });
        } catch(DatabaseException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Gathers all rows in result order. On error it returns an immutable empty list.
     */
    private static List<LastFileDef> selectMultiple(final SALCrossDatabase database, final Query query)
    {
        try {
            return database.runQuery(new QueryTask<List<LastFileDef>>() {
                @Override
                public List<LastFileDef> execute(DatabaseReadAccess databaseReadAccess) throws DatabaseException
                {
                    List<LastFileDef> definitions = new ArrayList<>();
                    Result result = databaseReadAccess.execute(query);
                    while (result.next()) {
                        LastFileDef definition = I18NLastFileMapper.extractLastFileDef(database, result);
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
