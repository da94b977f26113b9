/*
 * Maps pointList table rows to PointListDefInstance objects and back. Each point list belongs
 * either to an ICE or to an option. Reads pass a select to MapperSupport, which converts rows with
 * extractPointListDef; on a failing query it prints the error and returns null. add and save write
 * the ICE ID, the option ID and the identifier's name from values, and add stores the number that
 * insert returns as the ID. createPointListDef chooses the owner: the option when one is given,
 * otherwise the ICE.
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
 * Reads and writes the point lists of ICEs and options.
 */
public class PointListMapper {

    public static PointListDef extractPointListDef(SALCrossDatabase database, Result result) throws DatabaseException {
        PointListDefInstance definition = new PointListDefInstance(database);
        definition.setID(result.get(database.pointListTable.pointListID));
        // iceID and optionID are passed on exactly as read, not through zeroIfNull. Only one of
        // the two owners is set when a list is created.
        definition.setICEID(result.get(database.pointListTable.iceID));
        definition.setOptionID(result.get(database.pointListTable.optionID));
        // A null or unknown identifier name reads back as null through toEnum.
        definition.setIdentifier(MapperSupport.toEnum(PointListIdentifier.class, result.get(database.pointListTable.identifier)));
        return definition;
    }

    private static SetExpression[] values(SALCrossDatabase database, PointListDef definition) {
        return new SetExpression[] {
            database.pointListTable.iceID.set(definition.getICEID()),
            database.pointListTable.optionID.set(definition.getOptionID()),
            database.pointListTable.identifier.set(MapperSupport.fromEnum(definition.getIdentifier()))
        };
    }

    public static void add(SALCrossDatabase database, PointListDefInstance definition) throws DatabaseException {
        definition.setID(database.insert(values(database, definition)).longValue());
    }

    public static void save(SALCrossDatabase database, PointListDef definition) throws DatabaseException {
        database.execute(database.buildUpdate(values(database, definition)).where(database.pointListTable.pointListID.eq(definition.getID())));
    }

    public static void delete(SALCrossDatabase database, long id) throws DatabaseException {
        database.execute(database.buildDelete(database.pointListTable.tableSchema).where(database.pointListTable.pointListID.eq(id)));
    }

    /** The definition with this id; null for a null id or when there is none. */
    public static PointListDef findByID(SALCrossDatabase database, Long id) {
        if (id == null)
            return null;
        return MapperSupport.selectSingle(database, database.buildSelect(database.pointListTable.allColumns()).where(database.pointListTable.pointListID.eq(id)),
                result -> extractPointListDef(database, result));
    }

    public static PointListDef findByICEID(SALCrossDatabase database, long id) {
        // Returns a single list per ICE. If several rows carry this iceID, the ascending order
        // means the lowest pointListID is used; with none the result is null.
        return MapperSupport.selectSingle(database, database.buildSelect(database.pointListTable.allColumns()).where(database.pointListTable.iceID.eq(id)).orderBy(database.pointListTable.pointListID.asc()),
                result -> extractPointListDef(database, result));
    }

    public static PointListDef findByOptionID(SALCrossDatabase database, long id) {
        // Uses the same first-row rule as findByICEID, but keyed by optionID, so the lowest
        // pointListID for the option wins.
        return MapperSupport.selectSingle(database, database.buildSelect(database.pointListTable.allColumns()).where(database.pointListTable.optionID.eq(id)).orderBy(database.pointListTable.pointListID.asc()),
                result -> extractPointListDef(database, result));
    }

    public static PointListDef createPointListDef(SALCrossDatabase database, ICEDef iceDef, OptionDef optionDef,
                                                  PointListIdentifier identifier) throws DatabaseException {
        PointListDefInstance pointList = new PointListDefInstance(database);
        // The option takes precedence. When optionDef is non-null, iceDef is not passed on even if
        // it is given. For example, an ICE together with an option yields a list owned by the
        // option; with a null option it is owned by the ICE.
        if (optionDef != null)
            pointList.setOption(optionDef);
        else
            pointList.setICE(iceDef);
        pointList.setIdentifier(identifier);
        add(database, pointList);
        return pointList;
    }

}
