/*
 * Maps rows of the logic unit table to LogicUnitDefInstance objects and back; each unit ties an
 * ICE id to an expression string and a conversion method name. values gives the column list shared
 * by add and save, and extractLogicUnitDef is the row reader for both finders. createLogicUnitDef
 * fills a new instance and inserts it.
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
 * Reads and writes the logic units of ICEs: logic properties whose values need a unit conversion.
 */
public class LogicUnitMapper {

    public static LogicUnitDef extractLogicUnitDef(SALCrossDatabase database, Result result) throws DatabaseException {
        LogicUnitDefInstance definition = new LogicUnitDefInstance(database);
        definition.setID(result.get(database.logicUnitTable.logicUnitID));
        // The ICE id passes through MapperSupport.zeroIfNull, while the expression and conversion
        // method are kept as the stored strings.
        definition.setICEID(MapperSupport.zeroIfNull(result.get(database.logicUnitTable.iceID)));
        definition.setExpression(result.get(database.logicUnitTable.expression));
        definition.setConversionMethod(result.get(database.logicUnitTable.conversionMethod));
        return definition;
    }

    private static SetExpression[] values(SALCrossDatabase database, LogicUnitDef definition) {
        // The id column is absent, so an update keeps the key and an insert leaves it to the
        // database.
        return new SetExpression[] {
            database.logicUnitTable.iceID.set(definition.getICEID()),
            database.logicUnitTable.expression.set(definition.getExpression()),
            database.logicUnitTable.conversionMethod.set(definition.getConversionMethod())
        };
    }

    public static void add(SALCrossDatabase database, LogicUnitDefInstance definition) throws DatabaseException {
        // The returned key becomes the unit's id; until this call the instance has no id for save
        // or delete to match on.
        definition.setID(database.insert(values(database, definition)).longValue());
    }

    public static void save(SALCrossDatabase database, LogicUnitDef definition) throws DatabaseException {
        database.execute(database.buildUpdate(values(database, definition)).where(database.logicUnitTable.logicUnitID.eq(definition.getID())));
    }

    public static void delete(SALCrossDatabase database, long id) throws DatabaseException {
        // Deletes only the unit with this id; other units of the same ICE stay.
        database.execute(database.buildDelete(database.logicUnitTable.tableSchema).where(database.logicUnitTable.logicUnitID.eq(id)));
    }

    /** The definition with this id; null for a null id or when there is none. */
    public static LogicUnitDef findByID(SALCrossDatabase database, Long id) {
        if (id == null)
            return null;
        return MapperSupport.selectSingle(database, database.buildSelect(database.logicUnitTable.allColumns()).where(database.logicUnitTable.logicUnitID.eq(id)),
                result -> extractLogicUnitDef(database, result));
    }

    public static List<LogicUnitDef> findByICEID(SALCrossDatabase database, long id) {
        // Returns every unit of the ICE in ascending id order.
        return MapperSupport.selectMultiple(database, database.buildSelect(database.logicUnitTable.allColumns()).where(database.logicUnitTable.iceID.eq(id)).orderBy(database.logicUnitTable.logicUnitID.asc()),
                result -> extractLogicUnitDef(database, result));
    }

    public static LogicUnitDef createLogicUnitDef(SALCrossDatabase database, String expression, String conversionMethod,
                                                  ICEDef iceDef) throws DatabaseException {
        LogicUnitDefInstance unit = new LogicUnitDefInstance(database);
        // The ICE, expression and conversion method are set before add, because values reads them
        // from the instance to build the insert.
        unit.setICE(iceDef);
        unit.setExpression(expression);
        unit.setConversionMethod(conversionMethod);
        add(database, unit);
        return unit;
    }

}
