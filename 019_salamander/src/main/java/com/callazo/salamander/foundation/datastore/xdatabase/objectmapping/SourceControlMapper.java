/*
 * Converts between rows of the source-control table and SourceControlDefInstance objects through
 * static methods that all take the SALCrossDatabase whose table fields name the columns.
 * extractSourceControlDef turns one Result row into a definition and is the row mapper handed to
 * MapperSupport by both finders. values builds the column assignments that add and save share, so
 * both write the same columns. add stores the ID that insert returns on the instance, and save and
 * delete later need that ID to reach the row. createSourceControlDef fills a new instance, stamps
 * the current time and inserts it.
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
 * Reads and writes the source-control history: one row per stored version of a file of the library, with who stored it, when and why.
 */
public class SourceControlMapper {

    /**
     * Copies each column of the row into a new instance. The parent ID and the timestamp pass
     * through MapperSupport.zeroIfNull before they are used as primitive longs. The timestamp is
     * read as milliseconds since the epoch, which matches getTime() in values.
     */
    public static SourceControlDef extractSourceControlDef(SALCrossDatabase database, Result result) throws DatabaseException {
        SourceControlDefInstance definition = new SourceControlDefInstance(database);
        definition.setID(result.get(database.sourceControlTable.sourceControlID));
        definition.setParentID(MapperSupport.zeroIfNull(result.get(database.sourceControlTable.parentID)));
        definition.setParentName(result.get(database.sourceControlTable.parentName));
        definition.setUserName(result.get(database.sourceControlTable.userName));
        definition.setTimestamp(new Date(MapperSupport.zeroIfNull(result.get(database.sourceControlTable.timestamp))));
        definition.setFileName(result.get(database.sourceControlTable.fileName));
        definition.setType(result.get(database.sourceControlTable.type));
        definition.setSourceId(result.get(database.sourceControlTable.sourceID));
        definition.setComment(result.get(database.sourceControlTable.userComment));
        definition.setData(result.get(database.sourceControlTable.data));
        return definition;
    }

    /**
     * The ID column is not among the assignments, so an update never rewrites the key and an
     * insert leaves it out. A null timestamp is written as null instead of calling getTime().
     */
    private static SetExpression[] values(SALCrossDatabase database, SourceControlDef definition) {
        return new SetExpression[] {
            database.sourceControlTable.parentID.set(definition.getParentID()),
            database.sourceControlTable.parentName.set(definition.getParentName()),
            database.sourceControlTable.userName.set(definition.getUserName()),
            database.sourceControlTable.timestamp.set(definition.getTimestamp() == null ? null : definition.getTimestamp().getTime()),
            database.sourceControlTable.fileName.set(definition.getFileName()),
            database.sourceControlTable.type.set(definition.getType()),
            database.sourceControlTable.sourceID.set(definition.getSourceId()),
            database.sourceControlTable.userComment.set(definition.getComment()),
            database.sourceControlTable.data.set(definition.getData())
        };
    }

    public static void add(SALCrossDatabase database, SourceControlDefInstance definition) throws DatabaseException {
        // The ID that insert returns is set on the same instance, so the caller's object can then
        // be saved, deleted or found by ID.
        definition.setID(database.insert(values(database, definition)).longValue());
    }

    public static void save(SALCrossDatabase database, SourceControlDef definition) throws DatabaseException {
        // Rewrites every non-key column of the row whose ID equals the definition's ID, so the
        // definition must already carry the ID of a stored row.
        database.execute(database.buildUpdate(values(database, definition)).where(database.sourceControlTable.sourceControlID.eq(definition.getID())));
    }

    public static void delete(SALCrossDatabase database, long id) throws DatabaseException {
        database.execute(database.buildDelete(database.sourceControlTable.tableSchema).where(database.sourceControlTable.sourceControlID.eq(id)));
    }

    /** The definition with this id; null for a null id or when there is none. */
    public static SourceControlDef findByID(SALCrossDatabase database, Long id) {
        if (id == null)
            return null;
        // The lambda reuses extractSourceControlDef, so a row found here is built exactly as in
        // findAllByParent.
        return MapperSupport.selectSingle(database, database.buildSelect(database.sourceControlTable.allColumns()).where(database.sourceControlTable.sourceControlID.eq(id)),
                result -> extractSourceControlDef(database, result));
    }

    /**
     * On return the instance carries the ID set by add, and its timestamp is the moment of this
     * call. A DatabaseException from the insert reaches the caller.
     */
    public static SourceControlDef createSourceControlDef(SALCrossDatabase database, long parentID, String parentName,
                                                          SourceControlDef.Type type, String sourceID, String userName,
                                                          String comment, String fileName, byte[] data) throws DatabaseException {
        SourceControlDefInstance sourceControl = new SourceControlDefInstance(database);
        sourceControl.setParentID(parentID);
        sourceControl.setParentName(parentName);
        sourceControl.setType(type);
        sourceControl.setSourceId(sourceID);
        sourceControl.setUserName(userName);
        sourceControl.setComment(comment);
        sourceControl.setFileName(fileName);
        sourceControl.setData(data);
        sourceControl.setTimestamp(new Date());
        add(database, sourceControl);
        return sourceControl;
    }

    /** The stored versions of one file (its parent row), oldest first. */
    public static List<SourceControlDef> findAllByParent(SALCrossDatabase database, long parentID, String parentName) {
        // A row matches only when both the parent ID and the parent name are equal. The order by
        // ascending ID gives the oldest-first order.
        return MapperSupport.selectMultiple(database, database.buildSelect(database.sourceControlTable.allColumns())
                        .where(database.sourceControlTable.parentID.eq(parentID).and(database.sourceControlTable.parentName.eq(parentName)))
                        .orderBy(database.sourceControlTable.sourceControlID.asc()),
                result -> extractSourceControlDef(database, result));
    }

}
