/*
 * Maps rows of the CCN properties table to CcnPropertiesDef objects and back; each row links to
 * another row through the pair salTable and salID. extractCcnPropertiesDef turns a query result
 * into an instance, and values turns an instance into the column assignments that add and save
 * share. add inserts a row and gives the instance its generated id, which save and delete then use
 * to address that row. The finders build selects over all columns and pass each result row through
 * extractCcnPropertiesDef. createCcnPropertiesDef fills a new instance and calls add.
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
 * Reads and writes CCN properties; a row belongs to the row (equipment, ICE category, ICE or option) named by its table name and id.
 */
public class CCNPropertiesMapper {

    /**
     * Builds a new instance bound to the database and copies every column of one result row into
     * it. Only salID goes through MapperSupport.zeroIfNull; the other columns are copied as read,
     * so text columns may stay null.
     */
    public static CcnPropertiesDef extractCcnPropertiesDef(SALCrossDatabase database, Result result) throws DatabaseException {
        CcnPropertiesDefInstance definition = new CcnPropertiesDefInstance(database);
        definition.setID(result.get(database.ccnPropertiesTable.ccnPropertiesID));
        definition.setSalTable(result.get(database.ccnPropertiesTable.salTable));
        definition.setSalId(MapperSupport.zeroIfNull(result.get(database.ccnPropertiesTable.salID)));
        definition.setTableType(result.get(database.ccnPropertiesTable.tableType));
        definition.setTableName(result.get(database.ccnPropertiesTable.tableName));
        definition.setPointName(result.get(database.ccnPropertiesTable.pointName));
        definition.setData(result.get(database.ccnPropertiesTable.data));
        definition.setPicType(result.get(database.ccnPropertiesTable.picType));
        definition.setHashCode(result.get(database.ccnPropertiesTable.hashCode));
        definition.setModel(result.get(database.ccnPropertiesTable.model));
        return definition;
    }

    /**
     * Holds the column assignments shared by add and save. The ccnPropertiesID column is left out,
     * so an insert gets a generated key and an update never rewrites the key.
     */
    private static SetExpression[] values(SALCrossDatabase database, CcnPropertiesDef definition) {
        return new SetExpression[] {
            database.ccnPropertiesTable.salTable.set(definition.getSalTable()),
            database.ccnPropertiesTable.salID.set(definition.getSalId()),
            database.ccnPropertiesTable.tableType.set(definition.getTableType()),
            database.ccnPropertiesTable.tableName.set(definition.getTableName()),
            database.ccnPropertiesTable.pointName.set(definition.getPointName()),
            database.ccnPropertiesTable.data.set(definition.getData()),
            database.ccnPropertiesTable.picType.set(definition.getPicType()),
            database.ccnPropertiesTable.hashCode.set(definition.getHashCode()),
            database.ccnPropertiesTable.model.set(definition.getModel())
        };
    }

    public static void add(SALCrossDatabase database, CcnPropertiesDefInstance definition) throws DatabaseException {
        // The insert returns the generated key as a number, and it is stored on the instance.
        // Until add has run, save and delete have no id to address this row.
        definition.setID(database.insert(values(database, definition)).longValue());
    }

    public static void save(SALCrossDatabase database, CcnPropertiesDef definition) throws DatabaseException {
        // Rewrites every non-key column from the definition, only in the row whose ccnPropertiesID
        // equals definition.getID().
        database.execute(database.buildUpdate(values(database, definition)).where(database.ccnPropertiesTable.ccnPropertiesID.eq(definition.getID())));
    }

    public static void delete(SALCrossDatabase database, long id) throws DatabaseException {
        // Removes the row by its ccnPropertiesID.
        database.execute(database.buildDelete(database.ccnPropertiesTable.tableSchema).where(database.ccnPropertiesTable.ccnPropertiesID.eq(id)));
    }

    /** The definition with this id; null for a null id or when there is none. */
    public static CcnPropertiesDef findByID(SALCrossDatabase database, Long id) {
        if (id == null)
            return null;
        return MapperSupport.selectSingle(database, database.buildSelect(database.ccnPropertiesTable.allColumns()).where(database.ccnPropertiesTable.ccnPropertiesID.eq(id)),
                result -> extractCcnPropertiesDef(database, result));
    }

    public static List<CcnPropertiesDef> findAll(SALCrossDatabase database) {
        // Rows come back in ascending id order.
        return MapperSupport.selectMultiple(database, database.buildSelect(database.ccnPropertiesTable.allColumns()).orderBy(database.ccnPropertiesTable.ccnPropertiesID.asc()),
                result -> extractCcnPropertiesDef(database, result));
    }

    /**
     * setHashCode is never called here, so the inserted row takes whatever hash code a new
     * instance holds. The returned object already carries its generated id because add has run.
     */
    public static CcnPropertiesDef createCcnPropertiesDef(SALCrossDatabase database, String salTable, long salID,
                                                          String tableType, String tableName, String pointName,
                                                          String data, String picType, String model) throws DatabaseException {
        CcnPropertiesDefInstance properties = new CcnPropertiesDefInstance(database);
        properties.setSalTable(salTable);
        properties.setSalId(salID);
        properties.setTableType(tableType);
        properties.setTableName(tableName);
        properties.setPointName(pointName);
        properties.setData(data);
        properties.setPicType(picType);
        properties.setModel(model);
        add(database, properties);
        return properties;
    }

    /** The CCN properties of the given row (by its table name and id), or null. */
    public static CcnPropertiesDef findByRelatedObject(SALCrossDatabase database, Identifiable relatedObject) {
        // relatedObject must not be null, because its getDBTableName and getID are called to build
        // the query. Both columns must match. For example, an object whose table name is T and
        // whose id is 42 finds only a row with salTable T and salID 42.
        return MapperSupport.selectSingle(database, database.buildSelect(database.ccnPropertiesTable.allColumns())
                        .where(database.ccnPropertiesTable.salTable.eq(relatedObject.getDBTableName())
                                .and(database.ccnPropertiesTable.salID.eq(relatedObject.getID()))),
                result -> extractCcnPropertiesDef(database, result));
    }

}
