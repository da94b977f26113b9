/*
 * Maps rows of the logic table to LogicDefInstance objects and back. A logic row points to an
 * equipment, an ICE or an option, and carries a type, a symbol name, raw data and an identifier.
 * The two enum fields go through MapperSupport.toEnum when read and fromEnum when written, and
 * values is the column list shared by add and save. createLogicDef picks one owner, inserts the
 * row and then calls saveSourceControl on the new instance.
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
 * Reads and writes the logic (control program files) of equipment, ICEs and options.
 */
public class LogicMapper {

    public static LogicDef extractLogicDef(SALCrossDatabase database, Result result) throws DatabaseException {
        LogicDefInstance definition = new LogicDefInstance(database);
        definition.setID(result.get(database.logicTable.logicID));
        // Unlike the other mappers here, none of the three owner ids goes through zeroIfNull; each
        // is copied as read.
        definition.setEquipmentID(result.get(database.logicTable.equipmentID));
        definition.setICEID(result.get(database.logicTable.iceID));
        definition.setOptionID(result.get(database.logicTable.optionID));
        // Type and identifier are turned back into their enums by MapperSupport.toEnum, the
        // reverse of the fromEnum calls in values.
        definition.setType(MapperSupport.toEnum(LogicDef.Type.class, result.get(database.logicTable.type)));
        definition.setSymbolName(result.get(database.logicTable.symbolName));
        definition.setData(result.get(database.logicTable.data));
        definition.setIdentifier(MapperSupport.toEnum(LogicIdentifier.class, result.get(database.logicTable.identifier)));
        return definition;
    }

    private static SetExpression[] values(SALCrossDatabase database, LogicDef definition) {
        // Only these seven columns are written. The comment, source id, parent id and parent name
        // that createLogicDef sets are not among them.
        return new SetExpression[] {
            database.logicTable.equipmentID.set(definition.getEquipmentID()),
            database.logicTable.iceID.set(definition.getICEID()),
            database.logicTable.optionID.set(definition.getOptionID()),
            database.logicTable.type.set(MapperSupport.fromEnum(definition.getType())),
            database.logicTable.symbolName.set(definition.getSymbolName()),
            database.logicTable.data.set(definition.getData()),
            database.logicTable.identifier.set(MapperSupport.fromEnum(definition.getIdentifier()))
        };
    }

    public static void add(SALCrossDatabase database, LogicDefInstance definition) throws DatabaseException {
        definition.setID(database.insert(values(database, definition)).longValue());
    }

    public static void save(SALCrossDatabase database, LogicDef definition) throws DatabaseException {
        database.execute(database.buildUpdate(values(database, definition)).where(database.logicTable.logicID.eq(definition.getID())));
    }

    public static void delete(SALCrossDatabase database, long id) throws DatabaseException {
        database.execute(database.buildDelete(database.logicTable.tableSchema).where(database.logicTable.logicID.eq(id)));
    }

    /** The definition with this id; null for a null id or when there is none. */
    public static LogicDef findByID(SALCrossDatabase database, Long id) {
        if (id == null)
            return null;
        return MapperSupport.selectSingle(database, database.buildSelect(database.logicTable.allColumns()).where(database.logicTable.logicID.eq(id)),
                result -> extractLogicDef(database, result));
    }

    public static List<LogicDef> findByEquipmentID(SALCrossDatabase database, long id) {
        // findByEquipmentID and findByICEID both return every matching logic in ascending id
        // order.
        return MapperSupport.selectMultiple(database, database.buildSelect(database.logicTable.allColumns()).where(database.logicTable.equipmentID.eq(id)).orderBy(database.logicTable.logicID.asc()),
                result -> extractLogicDef(database, result));
    }

    public static List<LogicDef> findByICEID(SALCrossDatabase database, long id) {
        return MapperSupport.selectMultiple(database, database.buildSelect(database.logicTable.allColumns()).where(database.logicTable.iceID.eq(id)).orderBy(database.logicTable.logicID.asc()),
                result -> extractLogicDef(database, result));
    }

    public static LogicDef findByOptionID(SALCrossDatabase database, long id) {
        // Unlike the equipment and ICE finders, this one returns a single row; the ascending id
        // order fixes which row comes first when several logics share the option.
        return MapperSupport.selectSingle(database, database.buildSelect(database.logicTable.allColumns()).where(database.logicTable.optionID.eq(id)).orderBy(database.logicTable.logicID.asc()),
                result -> extractLogicDef(database, result));
    }

    /** A logic of the option, else of the ICE, else of the equipment; its first version goes to source control. */
    public static LogicDef createLogicDef(SALCrossDatabase database, byte[] data, String comment, String symbolName,
                                          OptionDef option, EquipmentDef equipment, LogicDef.Type type, ICEDef ice,
                                          LogicIdentifier identifier) throws DatabaseException {
        LogicDefInstance logic = new LogicDefInstance(database);
        logic.setData(data);
        logic.setComment(comment);
        logic.setSymbolName(symbolName);
        logic.setType(type);
        logic.setIdentifier(identifier);
        // String.valueOf gives the text "null" when identifier is null, so the source id is never
        // null.
        logic.setSourceID(String.valueOf(identifier));
        // Only one owner is set, tried in the order option, ICE, equipment. Example: passing both
        // an ICE and an equipment links the logic to the ICE only. With all three null, no owner,
        // parent id or parent name is set, and the row is still inserted.
        if (option != null) {
            logic.setOption(option);
            logic.setParentID(option.getID());
            logic.setParentName(option.getDBTableName());
        } else if (ice != null) {
            logic.setICE(ice);
            logic.setParentID(ice.getID());
            logic.setParentName(ice.getDBTableName());
        } else if (equipment != null) {
            logic.setEquipment(equipment);
            logic.setParentID(equipment.getID());
            logic.setParentName(equipment.getDBTableName());
        }
        // add runs first, so the instance already carries its generated id when saveSourceControl
        // is called, and a failed insert throws before source control is reached.
        add(database, logic);
        logic.saveSourceControl();
        return logic;
    }

}
