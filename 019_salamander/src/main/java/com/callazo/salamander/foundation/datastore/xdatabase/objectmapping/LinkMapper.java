/*
 * Maps rows of the link table to LinkDefInstance objects and back; each link joins a from ICE to a
 * to ICE and carries a type string. values feeds both add and save, and extractLinkDef reads the
 * rows for both finders. createLinkDef sets both ends and the type on a new instance and inserts
 * it in a single call.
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
 * Reads and writes the links between the ICEs of an equipment definition (include or exclude).
 */
public class LinkMapper {

    public static LinkDef extractLinkDef(SALCrossDatabase database, Result result) throws DatabaseException {
        LinkDefInstance definition = new LinkDefInstance(database);
        definition.setID(result.get(database.linkTable.linkID));
        // Both ICE ids pass through MapperSupport.zeroIfNull, and the type is copied as the stored
        // string with no conversion.
        definition.setLinkFromID(MapperSupport.zeroIfNull(result.get(database.linkTable.linkFromIceID)));
        definition.setLinkToID(MapperSupport.zeroIfNull(result.get(database.linkTable.linkToIceID)));
        definition.setType(result.get(database.linkTable.type));
        return definition;
    }

    private static SetExpression[] values(SALCrossDatabase database, LinkDef definition) {
        return new SetExpression[] {
            database.linkTable.linkFromIceID.set(definition.getLinkFromID()),
            database.linkTable.linkToIceID.set(definition.getLinkToID()),
            database.linkTable.type.set(definition.getType())
        };
    }

    public static void add(SALCrossDatabase database, LinkDefInstance definition) throws DatabaseException {
        // The insert's generated key becomes the link id; the id column itself is not among the
        // values.
        definition.setID(database.insert(values(database, definition)).longValue());
    }

    public static void save(SALCrossDatabase database, LinkDef definition) throws DatabaseException {
        // Every listed column is rewritten from the definition, matched by link id.
        database.execute(database.buildUpdate(values(database, definition)).where(database.linkTable.linkID.eq(definition.getID())));
    }

    public static void delete(SALCrossDatabase database, long id) throws DatabaseException {
        database.execute(database.buildDelete(database.linkTable.tableSchema).where(database.linkTable.linkID.eq(id)));
    }

    /** The definition with this id; null for a null id or when there is none. */
    public static LinkDef findByID(SALCrossDatabase database, Long id) {
        if (id == null)
            return null;
        return MapperSupport.selectSingle(database, database.buildSelect(database.linkTable.allColumns()).where(database.linkTable.linkID.eq(id)),
                result -> extractLinkDef(database, result));
    }

    public static List<LinkDef> findByLinkFromID(SALCrossDatabase database, long id) {
        // Returns the links that leave the given ICE, in ascending id order; links that point to
        // it are not included.
        return MapperSupport.selectMultiple(database, database.buildSelect(database.linkTable.allColumns()).where(database.linkTable.linkFromIceID.eq(id)).orderBy(database.linkTable.linkID.asc()),
                result -> extractLinkDef(database, result));
    }

    public static LinkDef createLinkDef(SALCrossDatabase database, ICEDef linkFrom, ICEDef linkTo, String type) throws DatabaseException {
        LinkDefInstance link = new LinkDefInstance(database);
        // Both ends and the type must be set before add, because values reads them from the
        // instance to build the insert. The type string is stored as given, without any check.
        link.setLinkFrom(linkFrom);
        link.setLinkTo(linkTo);
        link.setType(type);
        add(database, link);
        return link;
    }

}
