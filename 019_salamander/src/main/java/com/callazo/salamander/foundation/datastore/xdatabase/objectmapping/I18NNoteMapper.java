/*
 * Maps rows of the i18n note table to NoteDef objects and back, through static methods that each
 * take the SALCrossDatabase holding the table definitions. Inserts and updates share one
 * set-expression builder, so both write the same two columns, text and key ID. The row ID is left
 * to the database on insert and used only in the WHERE clause on update and delete. Reads build a
 * select over all columns and pass it to a single-row or multi-row runner, which executes it
 * inside a runQuery task and turns rows into NoteDefInstance objects through extractNoteDef.
 */
package com.callazo.salamander.foundation.datastore.xdatabase.objectmapping;

import com.callazo.green.addonsupport.xdatabase.DatabaseException;
import com.callazo.green.addonsupport.xdatabase.DatabaseReadAccess;
import com.callazo.green.addonsupport.xdatabase.Query;
import com.callazo.green.addonsupport.xdatabase.QueryTask;
import com.callazo.green.addonsupport.xdatabase.Result;
import com.callazo.green.addonsupport.xdatabase.dsl.SetExpression;
import com.callazo.salamander.foundation.datastore.definitions.i18n.KeyDef;
import com.callazo.salamander.foundation.datastore.definitions.i18n.NoteDef;
import com.callazo.salamander.foundation.datastore.xdatabase.objects.NoteDefInstance;
import com.callazo.salamander.foundation.datastore.xdatabase.tables.SALCrossDatabase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class I18NNoteMapper {
    /**
     * Reads whatever row the result cursor is on, so the caller must already have moved it there
     * with next(). The key column is narrowed with longValue() and passed to the ID-taking
     * setKeyDef overload, not to the one taking a KeyDef object.
     */
    public static NoteDef extractNoteDef(final SALCrossDatabase database, final Result result) throws DatabaseException {
        NoteDefInstance definition = new NoteDefInstance(database);
        definition.setID(result.get(database.i18NNoteTable.i18nNoteID));
        definition.setText(result.get(database.i18NNoteTable.text));
        definition.setKeyDef(result.get(database.i18NNoteTable.keyID).longValue());
        return definition;
    }

    /**
     * Text and key are set before add because the insert expression reads them from the instance;
     * the returned object already carries the database-assigned ID.
     */
    public static NoteDef create(final SALCrossDatabase database, final String note, final KeyDef key) throws DatabaseException {
        NoteDefInstance definition = new NoteDefInstance(database);
        definition.setKeyDef(key);
        definition.setText(note);
        add(database, definition);
        return definition;
    }

    /**
     * The ID returned by insert is stored on the instance, because save and delete address the row
     * by that ID.
     */
    private static void add(final SALCrossDatabase database, final NoteDefInstance noteDef) throws DatabaseException {
        Number id = database.insert(buildInsertOrUpdateExpression(database, noteDef));
        noteDef.setID(id.longValue());
    }

    /**
     * Rewrites text and key ID of the row whose note ID equals noteDef.getID(); the ID column
     * itself is not among the values written.
     */
    public static void save(final SALCrossDatabase database, final NoteDef noteDef) throws DatabaseException {
        database.execute(database
                .buildUpdate(buildInsertOrUpdateExpression(database, noteDef))
                .where(database.i18NNoteTable.i18nNoteID.eq(noteDef.getID())));
    }

    /**
     * Leaving the ID column out lets inserts take a generated ID and keeps updates from changing
     * it.
     */
    private static SetExpression[] buildInsertOrUpdateExpression(final SALCrossDatabase database, final NoteDef noteDef) {
        return new SetExpression[]{
                database.i18NNoteTable.text.set(noteDef.getText()),
                database.i18NNoteTable.keyID.set(noteDef.getKeyDefID())};
    }

    /**
     * Deletes by note ID without loading the row first, so an ID with no matching row is not
     * reported here.
     */
    public static void delete(final SALCrossDatabase database, final long ID) throws DatabaseException {
        database.execute(database
                .buildDelete(database.i18NNoteTable.tableSchema)
                .where(database.i18NNoteTable.i18nNoteID.eq(ID)));
    }

    public static List<NoteDef> findAll(final SALCrossDatabase database) {
        return selectMultiple(database, database.buildSelect(database.i18NNoteTable.allColumns()));
    }

    /**
     * Returns null both when no row has this ID and when the query fails, because selectSingle
     * catches the DatabaseException.
     */
    public static NoteDef findByID(final SALCrossDatabase database, final long ID) {
        return selectSingle(database, database
                .buildSelect(database.i18NNoteTable.allColumns())
                .where(database.i18NNoteTable.i18nNoteID.eq(ID)));
    }

    /**
     * An empty list means either that the key has no notes or that the query failed.
     */
    public static List<NoteDef> findByKeyID(final SALCrossDatabase database, final long keyID) {
        return selectMultiple(database, database
                .buildSelect(database.i18NNoteTable.allColumns())
                .where(database.i18NNoteTable.keyID.eq(keyID)));
    }

    /**
     * Only the first matching row is mapped; any further rows the query returns are ignored.
     */
    private static NoteDef selectSingle(final SALCrossDatabase database, final Query query) {
        try {
            return database.runQuery(new QueryTask<NoteDef>() {
                @Override
                public NoteDef execute(DatabaseReadAccess databaseReadAccess) throws DatabaseException {
                    Result items = databaseReadAccess.execute(query);

                    // next() moves to the first row and reports whether one exists, so an empty
                    // result gives null rather than an exception.
                    if (!items.next())
                        return null;

                    return I18NNoteMapper.extractNoteDef(database, items);
                }
            });
        } catch (DatabaseException e) {
            // Failures are printed and turned into null, so callers cannot tell a missing row from
            // a database error.
            e.printStackTrace();
            return null;
        }
    }

    private static List<NoteDef> selectMultiple(final SALCrossDatabase database, final Query query) {
        try {

            return database.runQuery(new QueryTask<List<NoteDef>>() {
                @Override
                public List<NoteDef> execute(DatabaseReadAccess databaseReadAccess) throws DatabaseException {
                    // A new mutable list is built per call and filled in the order the rows
                    // arrive.
                    List<NoteDef> definitions = new ArrayList<NoteDef>();

                    Result items = databaseReadAccess.execute(query);
                    while (items.next()) {
                        NoteDef definition = I18NNoteMapper.extractNoteDef(database, items);
                        definitions.add(definition);
                    }

                    return definitions;
                }
            });
        } catch (DatabaseException e) {
            e.printStackTrace();
            // The failure path returns the immutable Collections.emptyList(), unlike the ArrayList
            // returned on success.
            return Collections.emptyList();
        }
    }

}
