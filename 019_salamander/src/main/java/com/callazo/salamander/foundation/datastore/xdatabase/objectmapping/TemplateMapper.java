/*
 * Maps rows of the template table to TemplateDefInstance objects and back through static methods
 * that take the SALCrossDatabase holding the table's column fields. extractTemplateDef builds an
 * instance from a Result row and serves as the row mapper of every finder. values gives the three
 * non-key assignments that add and save share. The type is written and queried through
 * MapperSupport.fromEnum and read back through MapperSupport.toEnum, so writers and finders must
 * use the same conversion. add copies the ID returned by insert onto the instance, and save and
 * delete need that ID later.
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
 * Reads and writes the templates of a library (XML and document templates by reference name).
 */
public class TemplateMapper {

    public static TemplateDef extractTemplateDef(SALCrossDatabase database, Result result) throws DatabaseException {
        TemplateDefInstance definition = new TemplateDefInstance(database);
        definition.setID(result.get(database.templateTable.templateID));
        definition.setReferenceName(result.get(database.templateTable.referenceName));
        definition.setType(MapperSupport.toEnum(TemplateDef.Type.class, result.get(database.templateTable.type)));
        definition.setData(result.get(database.templateTable.data));
        return definition;
    }

    /**
     * The ID is not among the assignments, so save never changes the key.
     */
    private static SetExpression[] values(SALCrossDatabase database, TemplateDef definition) {
        return new SetExpression[] {
            database.templateTable.referenceName.set(definition.getReferenceName()),
            database.templateTable.type.set(MapperSupport.fromEnum(definition.getType())),
            database.templateTable.data.set(definition.getData())
        };
    }

    public static void add(SALCrossDatabase database, TemplateDefInstance definition) throws DatabaseException {
        // The ID that insert returns is stored on the passed instance.
        definition.setID(database.insert(values(database, definition)).longValue());
    }

    public static void save(SALCrossDatabase database, TemplateDef definition) throws DatabaseException {
        database.execute(database.buildUpdate(values(database, definition)).where(database.templateTable.templateID.eq(definition.getID())));
    }

    public static void delete(SALCrossDatabase database, long id) throws DatabaseException {
        database.execute(database.buildDelete(database.templateTable.tableSchema).where(database.templateTable.templateID.eq(id)));
    }

    /** The definition with this id; null for a null id or when there is none. */
    public static TemplateDef findByID(SALCrossDatabase database, Long id) {
        if (id == null)
            return null;
        return MapperSupport.selectSingle(database, database.buildSelect(database.templateTable.allColumns()).where(database.templateTable.templateID.eq(id)),
                result -> extractTemplateDef(database, result));
    }

    public static List<TemplateDef> findAll(SALCrossDatabase database) {
        // Every template, in ascending ID order.
        return MapperSupport.selectMultiple(database, database.buildSelect(database.templateTable.allColumns()).orderBy(database.templateTable.templateID.asc()),
                result -> extractTemplateDef(database, result));
    }

    public static TemplateDef findByReferenceNameAndType(SALCrossDatabase database, String referenceName, TemplateDef.Type type) {
        // Both the reference name and the converted type must match. When several rows match, the
        // ascending ID order puts the lowest matching ID first for selectSingle.
        return MapperSupport.selectSingle(database, database.buildSelect(database.templateTable.allColumns()).where(database.templateTable.referenceName.eq(referenceName).and(database.templateTable.type.eq(MapperSupport.fromEnum(type)))).orderBy(database.templateTable.templateID.asc()),
                result -> extractTemplateDef(database, result));
    }
    public static TemplateDef findByReferenceName(SALCrossDatabase database, String referenceName) {
        // Matches the reference name whatever the type. If two templates share a name but differ
        // in type, the one with the lower ID comes first.
        return MapperSupport.selectSingle(database, database.buildSelect(database.templateTable.allColumns()).where(database.templateTable.referenceName.eq(referenceName)).orderBy(database.templateTable.templateID.asc()),
                result -> extractTemplateDef(database, result));
    }

}
