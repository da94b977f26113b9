/*
 * Maps rows of the i18n translation table to TranslationDef objects and back, with each static
 * method taking the SALCrossDatabase that holds the table definitions. A translation row links a
 * key ID, a variant string and a supported locale ID. Reading a row resolves that locale ID into a
 * SupportedLocaleDef through SupportedLocaleMapper before the TranslationDefInstance is built.
 * Inserts and updates share one builder for the three non-ID columns, and create copies the
 * generated ID onto the object after insert. Lookups build a select over all columns and pass it
 * to a single-row or multi-row runner that runs it in a runQuery task and maps each row through
 * extractTranslationDef.
 */
package com.callazo.salamander.foundation.datastore.xdatabase.objectmapping;

import com.callazo.green.addonsupport.xdatabase.DatabaseException;
import com.callazo.green.addonsupport.xdatabase.DatabaseReadAccess;
import com.callazo.green.addonsupport.xdatabase.Query;
import com.callazo.green.addonsupport.xdatabase.QueryTask;
import com.callazo.green.addonsupport.xdatabase.Result;
import com.callazo.green.addonsupport.xdatabase.dsl.SetExpression;
import com.callazo.salamander.foundation.datastore.definitions.i18n.KeyDef;
import com.callazo.salamander.foundation.datastore.definitions.i18n.SupportedLocaleDef;
import com.callazo.salamander.foundation.datastore.definitions.i18n.TranslationDef;
import com.callazo.salamander.foundation.datastore.xdatabase.objects.TranslationDefInstance;
import com.callazo.salamander.foundation.datastore.xdatabase.tables.SALCrossDatabase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class I18NTranslationMapper {
    /**
     * The cursor must already be on a row. The locale is looked up through
     * SupportedLocaleMapper.findByID for each row mapped, so mapping 20 translations also issues
     * 20 locale lookups.
     */
    public static TranslationDef extractTranslationDef(final SALCrossDatabase database, final Result result) throws DatabaseException {
        long supportedLocaleId = result.get(database.i18NTranslationTable.supportedLocaleId);
        SupportedLocaleDef supportedLocaleDef = SupportedLocaleMapper.findByID(database, supportedLocaleId);

        TranslationDefInstance definition = new TranslationDefInstance(database, supportedLocaleDef);
        definition.setID(result.get(database.i18NTranslationTable.i18nTextID));
        definition.setKeyID(result.get(database.i18NTranslationTable.i18nKeyID));
        definition.setVariant(result.get(database.i18NTranslationTable.variant));

        return definition;
    }

    /**
     * The locale is fixed when the instance is constructed. Key and variant are set before add
     * because buildInsertOrUpdateExpression reads them from the instance.
     */
    public static TranslationDef createTranslationDef(final SALCrossDatabase database, final SupportedLocaleDef supportedLocale,
                                                      final KeyDef key, final String variant) throws DatabaseException {
        TranslationDefInstance definition = new TranslationDefInstance(database, supportedLocale);
        definition.setKeyDef(key);
        definition.setVariant(variant);
        add(database, definition);
        return definition;
    }

    /**
     * The generated ID is stored back so save and delete, which match on i18nTextID, can address
     * this row.
     */
    private static void add(final SALCrossDatabase database, final TranslationDefInstance translationDef) throws DatabaseException {
        Number id = database.insert(buildInsertOrUpdateExpression(database, translationDef));
        translationDef.setID(id.longValue());
    }

    /**
     * Rewrites key ID, variant and locale ID of the row whose i18nTextID equals the object's ID.
     */
    public static void save(final SALCrossDatabase database, final TranslationDef translationDef) throws DatabaseException {
        database.execute(database
                .buildUpdate(buildInsertOrUpdateExpression(database, translationDef))
                .where(database.i18NTranslationTable.i18nTextID.eq(translationDef.getID())));
    }

    /**
     * The locale ID is taken from getCurrentLocale().getID(), so building the expression throws a
     * NullPointerException if the object has no current locale.
     */
    private static SetExpression[] buildInsertOrUpdateExpression(final SALCrossDatabase database, final TranslationDef translationDef) {
        return new SetExpression[]{
                database.i18NTranslationTable.i18nKeyID.set(translationDef.getKeyID()),
                database.i18NTranslationTable.variant.set(translationDef.getVariant()),
                database.i18NTranslationTable.supportedLocaleId.set(translationDef.getCurrentLocale().getID())
        };
    }

    /**
     * Deletes exactly by i18nTextID and does not look at the key or locale columns.
     */
    public static void delete(final SALCrossDatabase database, final long ID) throws DatabaseException {
        database.execute(database
                .buildDelete(database.i18NTranslationTable.tableSchema)
                .where(database.i18NTranslationTable.i18nTextID.eq(ID)));
    }

    public static List<TranslationDef> findAll(final SALCrossDatabase database) {
        return selectMultiple(database, database.buildSelect(database.i18NTranslationTable.allColumns()));
    }

    public static TranslationDef findByID(final SALCrossDatabase database, final long ID) {
        return selectSingle(database, database
                .buildSelect(database.i18NTranslationTable.allColumns())
                .where(database.i18NTranslationTable.i18nTextID.eq(ID)));
    }

    /**
     * Note: can be slow, runs one query per supported locale.
     */
    public static List<TranslationDef> findAllByResourceKey(final SALCrossDatabase database, final long resourceKeyID) {
        // Gives at most one translation per supported locale, in the order
        // SupportedLocaleMapper.findAll returns the locales. Rows whose locale ID is not in that
        // list are never found this way.
        List<TranslationDef> translationDefs = new ArrayList<TranslationDef>();
        List<SupportedLocaleDef> supportedLocales = SupportedLocaleMapper.findAll(database);
        for (SupportedLocaleDef supportedLocaleDef : supportedLocales) {
            // Each locale gets its own selectSingle query, so a locale with duplicate rows for the
            // key still contributes only its first row.
            TranslationDef translation = findByResourceKeyAndLocale(database, supportedLocaleDef, resourceKeyID);
            // Locales without a translation for the key give null here and are skipped instead of
            // being added to the list.
            if (translation != null) {
                translationDefs.add(translation);
            }
        }
        return translationDefs;
    }

    /**
     * The key and locale conditions are ANDed; if several rows match both, selectSingle keeps the
     * first.
     */
    public static TranslationDef findByResourceKeyAndLocale(final SALCrossDatabase database, final SupportedLocaleDef soughtLocale, final long resourceKeyID) {
        return selectSingle(database, database
                                .buildSelect(database.i18NTranslationTable.allColumns())
                                .where(database.i18NTranslationTable.i18nKeyID.eq(resourceKeyID)
                                        .and(database.i18NTranslationTable.supportedLocaleId.eq(soughtLocale.getID()))));
    }

    /**
     * Filters on the locale ID only; each row returned still triggers a locale lookup inside
     * extractTranslationDef.
     */
    public static List<TranslationDef> findByLocale(final SALCrossDatabase database, final SupportedLocaleDef soughtLocale) {
        return selectMultiple(database, database
                .buildSelect(database.i18NTranslationTable.allColumns())
                .where(database.i18NTranslationTable.supportedLocaleId.eq(soughtLocale.getID()))
        );
    }

    public static List<TranslationDef> findNotMarkedForExportByLocale(final SALCrossDatabase database, final SupportedLocaleDef soughtLocale) {
        System.out.println("findNotMarkedForExportByLocale - NOT IMPLEMENTED!");
        return new ArrayList<>();
    }

    public static List<TranslationDef> findUnusedByLocale(final SALCrossDatabase database, final SupportedLocaleDef soughtLocale) {
        System.out.println("findUnusedByLocale - NOT IMPLEMENTED!");
        return new ArrayList<>();

    }

    public static List<TranslationDef> findMarkedForExportByLocale(final SALCrossDatabase database, final SupportedLocaleDef soughtLocale) {
        System.out.println("findMarkedForExportByLocale - NOT IMPLEMENTED!");
        return new ArrayList<>();

    }

    /**
     * Runs the query inside runQuery and maps the first row only; it returns null when there is no
     * row or when the query throws, after printing the stack trace.
     */
    private static TranslationDef selectSingle(final SALCrossDatabase database, final Query query) {
        try {
            return database.runQuery(new QueryTask<TranslationDef>() {
                @Override
                public TranslationDef execute(DatabaseReadAccess databaseReadAccess) throws DatabaseException {
                    Result items = databaseReadAccess.execute(query);

                    // next() positions the cursor on the first row, which extractTranslationDef
                    // then reads.
                    if (!items.next())
                        return null;

                    return I18NTranslationMapper.extractTranslationDef(database, items);
                }
            });
        } catch (DatabaseException e) {
            e.printStackTrace();
            return null;
        }
    }

    private static List<TranslationDef> selectMultiple(final SALCrossDatabase database, final Query query) {
        try {

            // The whole read runs in one QueryTask, so every row, and the locale lookup each one
            // triggers, is mapped before runQuery returns.
            return database.runQuery(new QueryTask<List<TranslationDef>>() {
                @Override
                public List<TranslationDef> execute(DatabaseReadAccess databaseReadAccess) throws DatabaseException {
                    List<TranslationDef> definitions = new ArrayList<TranslationDef>();

                    Result items = databaseReadAccess.execute(query);
                    while (items.next()) {
                        TranslationDef definition = I18NTranslationMapper.extractTranslationDef(database, items);
                        definitions.add(definition);
                    }

                    return definitions;
                }
            });
        } catch (DatabaseException e) {
            e.printStackTrace();
            // The failure path returns the immutable Collections.emptyList(), while success
            // returns a mutable ArrayList.
            return Collections.emptyList();
        }
    }


}
