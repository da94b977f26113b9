/*
 * Maps rows of the sequence-of-operation table to SequenceOfOperationDefInstance objects and back,
 * and resolves a sequence text from reference names. A row points at an ICE or an option, carries
 * a type and an identifier stored through MapperSupport's enum helpers, and refers to a resource
 * that holds the text. createSequenceOfOperationDef stores the text as a new resource before it
 * inserts the row, so the resource id is known when the row is written. getSequenceText goes from
 * the ICE to either an option or the ICE itself, then to the matching row, then to the text in the
 * locale.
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
 * Reads and writes sequence-of-operation texts of ICEs and options; the text itself is a resource.
 */
public class SequenceOfOperationMapper {

    public static SequenceOfOperationDef extractSequenceOfOperationDef(SALCrossDatabase database, Result result) throws DatabaseException {
        SequenceOfOperationDefInstance definition = new SequenceOfOperationDefInstance(database);
        definition.setID(result.get(database.sequenceOfOperationTable.sequenceOfOperationID));
        definition.setICEID(result.get(database.sequenceOfOperationTable.iceID));
        definition.setOptionID(result.get(database.sequenceOfOperationTable.optionID));
        definition.setResourceID(MapperSupport.zeroIfNull(result.get(database.sequenceOfOperationTable.resourceID)));
        // The type is an enum nested in SequenceOfOperationDef and the identifier is a separate
        // enum; both are read back through toEnum.
        definition.setType(MapperSupport.toEnum(SequenceOfOperationDef.Type.class, result.get(database.sequenceOfOperationTable.type)));
        definition.setIdentifier(MapperSupport.toEnum(SequenceIdentifier.class, result.get(database.sequenceOfOperationTable.identifier)));
        return definition;
    }

    private static SetExpression[] values(SALCrossDatabase database, SequenceOfOperationDef definition) {
        return new SetExpression[] {
            database.sequenceOfOperationTable.iceID.set(definition.getICEID()),
            database.sequenceOfOperationTable.optionID.set(definition.getOptionID()),
            database.sequenceOfOperationTable.resourceID.set(definition.getResourceID()),
            database.sequenceOfOperationTable.type.set(MapperSupport.fromEnum(definition.getType())),
            database.sequenceOfOperationTable.identifier.set(MapperSupport.fromEnum(definition.getIdentifier()))
        };
    }

    public static void add(SALCrossDatabase database, SequenceOfOperationDefInstance definition) throws DatabaseException {
        // The key generated by the insert becomes the instance's id.
        definition.setID(database.insert(values(database, definition)).longValue());
    }

    public static void save(SALCrossDatabase database, SequenceOfOperationDef definition) throws DatabaseException {
        // Updates all columns from values on the row with this id; the id is never among the
        // written columns.
        database.execute(database.buildUpdate(values(database, definition)).where(database.sequenceOfOperationTable.sequenceOfOperationID.eq(definition.getID())));
    }

    public static void delete(SALCrossDatabase database, long id) throws DatabaseException {
        database.execute(database.buildDelete(database.sequenceOfOperationTable.tableSchema).where(database.sequenceOfOperationTable.sequenceOfOperationID.eq(id)));
    }

    /** The definition with this id; null for a null id or when there is none. */
    public static SequenceOfOperationDef findByID(SALCrossDatabase database, Long id) {
        if (id == null)
            return null;
        return MapperSupport.selectSingle(database, database.buildSelect(database.sequenceOfOperationTable.allColumns()).where(database.sequenceOfOperationTable.sequenceOfOperationID.eq(id)),
                result -> extractSequenceOfOperationDef(database, result));
    }

    public static SequenceOfOperationDef findByOptionID(SALCrossDatabase database, long id) {
        // Ascending id order puts the lowest id first when several rows point at the same option.
        return MapperSupport.selectSingle(database, database.buildSelect(database.sequenceOfOperationTable.allColumns()).where(database.sequenceOfOperationTable.optionID.eq(id)).orderBy(database.sequenceOfOperationTable.sequenceOfOperationID.asc()),
                result -> extractSequenceOfOperationDef(database, result));
    }

    public static SequenceOfOperationDef findByICEID(SALCrossDatabase database, long id) {
        // Same lookup, keyed on the ICE id column.
        return MapperSupport.selectSingle(database, database.buildSelect(database.sequenceOfOperationTable.allColumns()).where(database.sequenceOfOperationTable.iceID.eq(id)).orderBy(database.sequenceOfOperationTable.sequenceOfOperationID.asc()),
                result -> extractSequenceOfOperationDef(database, result));
    }

    public static SequenceOfOperationDef createSequenceOfOperationDef(SALCrossDatabase database, Locale locale, String text, SequenceOfOperationDef.Type type, ICEDef iceDef, OptionDef optionDef, SequenceIdentifier identifier) throws DatabaseException {
        SequenceOfOperationDefInstance definition = new SequenceOfOperationDefInstance(database);
        // The text becomes the resource's data as bytes from String.getBytes(), in the platform
        // default charset, while the resource string stays null; a null text gives null data.
        definition.setResourceID(ResourceMapper.createResourceDef(database, locale, null, text == null ? null : text.getBytes()).getID());
        // When optionDef is given, only the option is set and iceDef is ignored.
        if (optionDef != null)
            definition.setOption(optionDef);
        else
            definition.setICE(iceDef);
        definition.setType(type);
        definition.setIdentifier(identifier);
        // The row is inserted once its resource, owner, type and identifier are all set, in a
        // single insert.
        add(database, definition);
        return definition;
    }
    /**
     * The SequenceText of an ICE (or of one of its options) of an equipment version in the locale; "" when
     * there is none. Global ICEs are found by reference name alone.
     */
    public static String getSequenceText(SALCrossDatabase database, String equipmentReferenceName, String majorVersion,
                                 String minorVersion, String iceReferenceName, String optionReferenceName,
                                 Locale locale) {
        // The ICE is looked up by reference name within the equipment version; if none is found,
        // the method returns "" without looking for the option.
        ICEDef ice = ICEMapper.findByReferenceNameAndVersion(database, iceReferenceName, equipmentReferenceName, majorVersion, minorVersion);
        if (ice == null)
            return "";
        SequenceOfOperationDef definition;
        // With an option name, only the option's row is used; an option without a row yields ""
        // and the ICE's text is not tried.
        if (optionReferenceName != null) {
            // The option is found by reference name and equipment version alone, not by the ICE's
            // id.
            OptionDef option = OptionMapper.findByReferenceName(database, optionReferenceName, equipmentReferenceName, majorVersion, minorVersion);
            if (option == null)
                return "";
            definition = findByOptionID(database, option.getID());
        } else {
            definition = findByICEID(database, ice.getID());
        }
        if (definition == null)
            return "";
        // A null text for the locale becomes "", so every path returns a non-null string.
        String text = definition.getSequenceText(locale);
        return text == null ? "" : text;
    }

}
