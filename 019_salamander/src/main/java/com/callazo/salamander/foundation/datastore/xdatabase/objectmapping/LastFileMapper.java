/*
 * Maps rows of the i18n last-file table, each holding a byte array and a supported locale ID, to
 * LastFileDef objects and back. Each static method takes the SALCrossDatabase with the table
 * definitions. Create inserts a new row and copies the generated ID onto the instance, save
 * rewrites the data and locale columns of the row with that ID, and delete removes a row by ID.
 * Reads build a select over all columns and pass it to a single-row or multi-row runner that runs
 * it in a runQuery task and maps rows through extractLastFileDef.
 */
package com.callazo.salamander.foundation.datastore.xdatabase.objectmapping;

import com.callazo.green.addonsupport.xdatabase.DatabaseException;
import com.callazo.green.addonsupport.xdatabase.DatabaseReadAccess;
import com.callazo.green.addonsupport.xdatabase.Query;
import com.callazo.green.addonsupport.xdatabase.QueryTask;
import com.callazo.green.addonsupport.xdatabase.Result;
import com.callazo.green.addonsupport.xdatabase.dsl.SetExpression;
import com.callazo.salamander.foundation.datastore.definitions.i18n.LastFileDef;
import com.callazo.salamander.foundation.datastore.definitions.i18n.SupportedLocaleDef;
import com.callazo.salamander.foundation.datastore.xdatabase.objects.LastFileDefInstance;
import com.callazo.salamander.foundation.datastore.xdatabase.tables.SALCrossDatabase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LastFileMapper {
    /**
     * The cursor must already be on a row. The locale is kept only as its ID, so mapping a row
     * issues no further query.
     */
    public static LastFileDef extractLastFileDef(final SALCrossDatabase database, final Result result) throws DatabaseException {
        LastFileDefInstance definition = new LastFileDefInstance(database);
        definition.setID(result.get(database.i18NLastFileTable.i18nLastFileID));
        byte[] data = result.get(database.i18NLastFileTable.data);
        definition.setData(data);
        definition.setSupportedLocaleID(result.get(database.i18NLastFileTable.supportedLocaleID));

        return definition;
    }

    /**
     * Locale and bytes are set before add because the insert expression reads both from the
     * instance; the returned object already carries its generated ID.
     */
    public static LastFileDef createLastFileDef(final SALCrossDatabase database, final SupportedLocaleDef supportedLocaleDef, byte[] filebytes) throws DatabaseException {
        LastFileDefInstance definition = new LastFileDefInstance(database);
        definition.setSupportedLocaleDef(supportedLocaleDef);
        definition.setData(filebytes);
        add(database, definition);
        return definition;
    }

    /**
     * The generated ID is stored back so that save and delete, which match on i18nLastFileID, can
     * find this row.
     */
    private static void add(final SALCrossDatabase database, final LastFileDefInstance lastFileDef) throws DatabaseException {
        Number id = database.insert(buildInsertOrUpdateExpression(database, lastFileDef));
        lastFileDef.setID(id.longValue());
    }

    /**
     * Rewrites the data and locale ID of the row whose i18nLastFileID equals the object's ID.
     */
    public static void save(final SALCrossDatabase database, final LastFileDef lastFileDef) throws DatabaseException {
        database.execute(database
                .buildUpdate(buildInsertOrUpdateExpression(database, lastFileDef))
                .where(database.i18NLastFileTable.i18nLastFileID.eq(lastFileDef.getID())));
    }

    /**
     * Both save and add write the whole byte array, even when only the locale has changed.
     */
    private static SetExpression[] buildInsertOrUpdateExpression(final SALCrossDatabase database, final LastFileDef lastFileDef) {
        return new SetExpression[]{
                database.i18NLastFileTable.data.set(lastFileDef.getData()),
                database.i18NLastFileTable.supportedLocaleID.set(lastFileDef.getSupportedLocaleID())
        };
    }

    /**
     * Deletes by ID without loading the row, so an ID with no matching row is not reported here.
     */
    public static void delete(final SALCrossDatabase database, final long ID) throws DatabaseException {
        database.execute(database
                .buildDelete(database.i18NLastFileTable.tableSchema)
                .where(database.i18NLastFileTable.i18nLastFileID.eq(ID)));
    }

    public static List<LastFileDef> findAll(final SALCrossDatabase database) {
        return selectMultiple(database, database.buildSelect(database.i18NLastFileTable.allColumns()));
    }

    public static LastFileDef findByID(final SALCrossDatabase database, final long ID) {
        return selectSingle(database, database
                .buildSelect(database.i18NLastFileTable.allColumns())
                .where(database.i18NLastFileTable.i18nLastFileID.eq(ID)));
    }

    /**
     * Expects one file per locale; if several rows share the locale ID, selectSingle keeps only
     * the first one the database returns.
     */
    public static LastFileDef findBySupportedLocaleID(final SALCrossDatabase database, final long localeID) {
        return selectSingle(database, database
                .buildSelect(database.i18NLastFileTable.allColumns())
                .where(database.i18NLastFileTable.supportedLocaleID.eq(localeID)));
    }

    /**
     * Maps the first row only and returns null when the result is empty or the query throws.
     */
    private static LastFileDef selectSingle(final SALCrossDatabase database, final Query query) {
        try {
            return database.runQuery(new QueryTask<LastFileDef>() {
                @Override
                public LastFileDef execute(DatabaseReadAccess databaseReadAccess) throws DatabaseException {
                    Result items = databaseReadAccess.execute(query);

                    // next() moves to the first row and reports whether one exists, so an empty
                    // result gives null here.
                    if (!items.next())
                        return null;

                    return LastFileMapper.extractLastFileDef(database, items);
                }
            });
        } catch (DatabaseException e) {
            // The error is printed and turned into null, so a failed lookup looks the same as a
            // missing file.
            e.printStackTrace();
            return null;
        }
    }

    private static List<LastFileDef> selectMultiple(final SALCrossDatabase database, final Query query) {
        try {

            return database.runQuery(new QueryTask<List<LastFileDef>>() {
                @Override
                public List<LastFileDef> execute(DatabaseReadAccess databaseReadAccess) throws DatabaseException {
                    // A new mutable list is filled in the order the rows arrive.
                    List<LastFileDef> definitions = new ArrayList<LastFileDef>();

                    Result items = databaseReadAccess.execute(query);
                    while (items.next()) {
                        LastFileDef definition = LastFileMapper.extractLastFileDef(database, items);
                        definitions.add(definition);
                    }

                    return definitions;
                }
            });
        } catch (DatabaseException e) {
            e.printStackTrace();
            // The failure path returns the immutable Collections.emptyList() rather than a fresh
            // ArrayList.
            return Collections.emptyList();
        }
    }
}
