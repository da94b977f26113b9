/*
 * Maps rows of the program spec table to ProgramSpecDefInstance objects and back, and resolves a
 * spec text from reference names. values lists the columns that both insert and update write, and
 * it leaves out the id, so the database assigns it on insert and an update cannot change it.
 * createProgramSpec stores the text as a new resource before it inserts the spec row, so the row
 * can be written with that resource's id. getProgramSpec goes from an ICE to either one of its
 * options or the ICE itself, then to the spec row, and finally to the text in the requested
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
 * Reads and writes program specification texts of ICEs and options; the text itself is a resource.
 */
public class ProgramSpecMapper {

    /**
     * Reads each column into a new instance bound to the database; the identifier column is turned
     * back into its enum with MapperSupport.toEnum, matching the fromEnum used in values.
     */
    public static ProgramSpecDef extractProgramSpecDef(SALCrossDatabase database, Result result) throws DatabaseException {
        ProgramSpecDefInstance definition = new ProgramSpecDefInstance(database);
        definition.setID(result.get(database.programSpecTable.programSpecID));
        definition.setICEID(result.get(database.programSpecTable.iceID));
        definition.setOptionID(result.get(database.programSpecTable.optionID));
        definition.setResourceID(MapperSupport.zeroIfNull(result.get(database.programSpecTable.resourceID)));
        definition.setIdentifier(MapperSupport.toEnum(ProgramSpecIdentifier.class, result.get(database.programSpecTable.identifier)));
        return definition;
    }

    private static SetExpression[] values(SALCrossDatabase database, ProgramSpecDef definition) {
        return new SetExpression[] {
            database.programSpecTable.iceID.set(definition.getICEID()),
            database.programSpecTable.optionID.set(definition.getOptionID()),
            database.programSpecTable.resourceID.set(definition.getResourceID()),
            database.programSpecTable.identifier.set(MapperSupport.fromEnum(definition.getIdentifier()))
        };
    }

    public static void add(SALCrossDatabase database, ProgramSpecDefInstance definition) throws DatabaseException {
        // The insert returns the generated key, and setID stores it on the passed instance, so the
        // same object can be saved or deleted by id right away.
        definition.setID(database.insert(values(database, definition)).longValue());
    }

    public static void save(SALCrossDatabase database, ProgramSpecDef definition) throws DatabaseException {
        // Rewrites every column listed in values on the row with this id; if no row has that id,
        // the update changes nothing.
        database.execute(database.buildUpdate(values(database, definition)).where(database.programSpecTable.programSpecID.eq(definition.getID())));
    }

    public static void delete(SALCrossDatabase database, long id) throws DatabaseException {
        database.execute(database.buildDelete(database.programSpecTable.tableSchema).where(database.programSpecTable.programSpecID.eq(id)));
    }

    /** The definition with this id; null for a null id or when there is none. */
    public static ProgramSpecDef findByID(SALCrossDatabase database, Long id) {
        if (id == null)
            return null;
        return MapperSupport.selectSingle(database, database.buildSelect(database.programSpecTable.allColumns()).where(database.programSpecTable.programSpecID.eq(id)),
                result -> extractProgramSpecDef(database, result));
    }

    public static ProgramSpecDef findByOptionID(SALCrossDatabase database, long id) {
        // Matches on the option id column and sorts by ascending spec id, so when several specs
        // point at one option the lowest id comes first.
        return MapperSupport.selectSingle(database, database.buildSelect(database.programSpecTable.allColumns()).where(database.programSpecTable.optionID.eq(id)).orderBy(database.programSpecTable.programSpecID.asc()),
                result -> extractProgramSpecDef(database, result));
    }

    public static ProgramSpecDef findByICEID(SALCrossDatabase database, long id) {
        return MapperSupport.selectSingle(database, database.buildSelect(database.programSpecTable.allColumns()).where(database.programSpecTable.iceID.eq(id)).orderBy(database.programSpecTable.programSpecID.asc()),
                result -> extractProgramSpecDef(database, result));
    }

    public static ProgramSpecDef createProgramSpec(SALCrossDatabase database, Locale locale, String text, ICEDef iceDef, OptionDef optionDef, ProgramSpecIdentifier identifier) throws DatabaseException {
        ProgramSpecDefInstance definition = new ProgramSpecDefInstance(database);
        // The text becomes the resource's data as bytes from String.getBytes(), which uses the
        // platform default charset, and the resource string stays null; a null text gives null
        // data.
        definition.setResourceID(ResourceMapper.createResourceDef(database, locale, null, text == null ? null : text.getBytes()).getID());
        // An option takes precedence: when optionDef is given, the ICE is never set, so iceDef is
        // used only when optionDef is null.
        if (optionDef != null)
            definition.setOption(optionDef);
        else
            definition.setICE(iceDef);
        definition.setIdentifier(identifier);
        add(database, definition);
        return definition;
    }
    /**
     * The Text of an ICE (or of one of its options) of an equipment version in the locale; "" when
     * there is none. Global ICEs are found by reference name alone.
     */
    public static String getProgramSpec(SALCrossDatabase database, String equipmentReferenceName, String majorVersion,
                                 String minorVersion, String iceReferenceName, String optionReferenceName,
                                 Locale locale, boolean isGlobal) {
        // Either lookup may return null; each failed lookup below ends in "" rather than null or
        // an exception.
        ICEDef ice = isGlobal ? ICEMapper.findGlobalICEByReferenceName(database, iceReferenceName)
                : ICEMapper.findByReferenceNameAndVersion(database, iceReferenceName, equipmentReferenceName, majorVersion, minorVersion);
        if (ice == null)
            return "";
        ProgramSpecDef definition;
        // When an option name is given, only the option's spec is used; if that option has no
        // spec, the result is "" and the ICE's own text is not tried.
        if (optionReferenceName != null) {
            // The global lookup is scoped to the ICE's id, but the versioned lookup uses the
            // equipment name and version without the ICE id; in both cases the ICE must have been
            // found first.
            OptionDef option = isGlobal ? OptionMapper.findGlobalIceOptionByReferenceName(database, optionReferenceName, ice.getID())
                    : OptionMapper.findByReferenceName(database, optionReferenceName, equipmentReferenceName, majorVersion, minorVersion);
            if (option == null)
                return "";
            definition = findByOptionID(database, option.getID());
        } else {
            definition = findByICEID(database, ice.getID());
        }
        if (definition == null)
            return "";
        // A null text for this locale becomes "", so every path returns a non-null string.
        String text = definition.getText(locale);
        return text == null ? "" : text;
    }

}
