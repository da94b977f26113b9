/*
 * Maps point table rows to PointDefInstance objects and back. Each point belongs to one point list
 * and keeps its display name in a separate resource. Reads build a select and pass it to
 * MapperSupport, which converts each row with extractPointDef. On a failing query MapperSupport
 * prints the error and gives null or an empty list. add and save write the six columns from
 * values, and add stores the number that insert returns as the ID. createPointDef first creates
 * the resource, then links the point to its list and inserts it.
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
 * Reads and writes the points of point lists; the name of a point is a resource.
 */
public class PointMapper {

    public static PointDef extractPointDef(SALCrossDatabase database, Result result) throws DatabaseException {
        PointDefInstance definition = new PointDefInstance(database);
        definition.setID(result.get(database.pointTable.pointID));
        // pointListID is passed on as read. A null resourceID becomes 0 through zeroIfNull, and
        // null flag columns below read as false.
        definition.setPointListID(result.get(database.pointTable.pointListID));
        definition.setResourceID(MapperSupport.zeroIfNull(result.get(database.pointTable.resourceID)));
        // The type is stored as its constant's name. A null or unknown name reads back as a null
        // type.
        definition.setType(MapperSupport.toEnum(PointType.class, result.get(database.pointTable.type)));
        definition.setIsTrend(Boolean.TRUE.equals(result.get(database.pointTable.isTrend)));
        definition.setIsAlarm(Boolean.TRUE.equals(result.get(database.pointTable.isAlarm)));
        definition.setShowOnGraphic(Boolean.TRUE.equals(result.get(database.pointTable.showOnGraphic)));
        return definition;
    }

    private static SetExpression[] values(SALCrossDatabase database, PointDef definition) {
        return new SetExpression[] {
            database.pointTable.pointListID.set(definition.getPointListID()),
            database.pointTable.resourceID.set(definition.getResourceID()),
            database.pointTable.type.set(MapperSupport.fromEnum(definition.getType())),
            database.pointTable.isTrend.set(definition.isTrend()),
            database.pointTable.isAlarm.set(definition.isAlarm()),
            database.pointTable.showOnGraphic.set(definition.isShowOnGraphic())
        };
    }

    public static void add(SALCrossDatabase database, PointDefInstance definition) throws DatabaseException {
        definition.setID(database.insert(values(database, definition)).longValue());
    }

    public static void save(SALCrossDatabase database, PointDef definition) throws DatabaseException {
        // Updates only the row whose pointID equals the definition's ID.
        database.execute(database.buildUpdate(values(database, definition)).where(database.pointTable.pointID.eq(definition.getID())));
    }

    public static void delete(SALCrossDatabase database, long id) throws DatabaseException {
        database.execute(database.buildDelete(database.pointTable.tableSchema).where(database.pointTable.pointID.eq(id)));
    }

    /** The definition with this id; null for a null id or when there is none. */
    public static PointDef findByID(SALCrossDatabase database, Long id) {
        if (id == null)
            return null;
        return MapperSupport.selectSingle(database, database.buildSelect(database.pointTable.allColumns()).where(database.pointTable.pointID.eq(id)),
                result -> extractPointDef(database, result));
    }

    public static List<PointDef> findByPointListID(SALCrossDatabase database, long id) {
        // Returns all points of one list in ascending pointID order. The list is empty when the
        // point list has no points or the query fails.
        return MapperSupport.selectMultiple(database, database.buildSelect(database.pointTable.allColumns()).where(database.pointTable.pointListID.eq(id)).orderBy(database.pointTable.pointID.asc()),
                result -> extractPointDef(database, result));
    }

    public static PointDef createPointDef(SALCrossDatabase database, Locale locale, String displayName, PointType type,
                                          boolean isTrend, boolean isAlarm, boolean isShowOnGraphic,
                                          PointListDef pointListDef) throws DatabaseException {
        PointDefInstance point = new PointDefInstance(database);
        // The resource is inserted before the point because the point row keeps only the
        // resource's ID. It is created in the given locale with displayName as its text.
        point.setResourceID(ResourceMapper.createResourceDef(database, locale, displayName, null).getID());
        point.setType(type);
        point.setIsTrend(isTrend);
        point.setIsAlarm(isAlarm);
        point.setShowOnGraphic(isShowOnGraphic);
        // setPointList runs before add, because add reads getPointListID through values to fill
        // the pointListID column.
        point.setPointList(pointListDef);
        add(database, point);
        return point;
    }

}
