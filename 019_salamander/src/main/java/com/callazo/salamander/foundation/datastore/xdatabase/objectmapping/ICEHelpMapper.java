/*
 * Maps rows of the ICE help table to ICEHelpDefInstance objects and back, and finds them by id,
 * option or ICE. The values helper builds the column assignments that add and save share, and
 * extractIceHelpDef is the row reader that every finder hands to MapperSupport. A help row points
 * at a resource only by id, so createIceHelpDef creates that resource before it inserts the row.
 * getIceHelp walks from the ICE to the option, the help row and the localized text in turn, and
 * returns an empty string at the first step that finds nothing.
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
 * Reads and writes help texts of ICEs and options; the text itself is a resource.
 */
public class ICEHelpMapper {

    /**
     * Copies one result row into a new instance bound to the database. The ICE and option ids are
     * taken as read, while the resource id passes through MapperSupport.zeroIfNull.
     */
    public static IceHelpDef extractIceHelpDef(SALCrossDatabase database, Result result) throws DatabaseException {
        ICEHelpDefInstance definition = new ICEHelpDefInstance(database);
        definition.setID(result.get(database.iceHelpTable.iceHelpID));
        definition.setICEID(result.get(database.iceHelpTable.iceID));
        definition.setOptionID(result.get(database.iceHelpTable.optionID));
        definition.setResourceID(MapperSupport.zeroIfNull(result.get(database.iceHelpTable.resourceID)));
        return definition;
    }

    private static SetExpression[] values(SALCrossDatabase database, IceHelpDef definition) {
        // The id column is not among these assignments, so an update never rewrites the key and an
        // insert leaves the key to the database.
        return new SetExpression[] {
            database.iceHelpTable.iceID.set(definition.getICEID()),
            database.iceHelpTable.optionID.set(definition.getOptionID()),
            database.iceHelpTable.resourceID.set(definition.getResourceID())
        };
    }

    public static void add(SALCrossDatabase database, ICEHelpDefInstance definition) throws DatabaseException {
        // The key returned by the insert becomes the instance's id; until this call the instance
        // has no id for save or delete to match on.
        definition.setID(database.insert(values(database, definition)).longValue());
    }

    public static void save(SALCrossDatabase database, IceHelpDef definition) throws DatabaseException {
        // Matches on the definition's id; an id with no row leads to no change.
        database.execute(database.buildUpdate(values(database, definition)).where(database.iceHelpTable.iceHelpID.eq(definition.getID())));
    }

    public static void delete(SALCrossDatabase database, long id) throws DatabaseException {
        database.execute(database.buildDelete(database.iceHelpTable.tableSchema).where(database.iceHelpTable.iceHelpID.eq(id)));
    }

    /** The definition with this id; null for a null id or when there is none. */
    public static IceHelpDef findByID(SALCrossDatabase database, Long id) {
        if (id == null)
            return null;
        return MapperSupport.selectSingle(database, database.buildSelect(database.iceHelpTable.allColumns()).where(database.iceHelpTable.iceHelpID.eq(id)),
                result -> extractIceHelpDef(database, result));
    }

    public static IceHelpDef findByOptionID(SALCrossDatabase database, long id) {
        // The ascending id order fixes which row comes first when more than one help row names the
        // same option.
        return MapperSupport.selectSingle(database, database.buildSelect(database.iceHelpTable.allColumns()).where(database.iceHelpTable.optionID.eq(id)).orderBy(database.iceHelpTable.iceHelpID.asc()),
                result -> extractIceHelpDef(database, result));
    }

    public static IceHelpDef findByICEID(SALCrossDatabase database, long id) {
        // Uses the same ordering as findByOptionID, here over rows keyed by ICE id.
        return MapperSupport.selectSingle(database, database.buildSelect(database.iceHelpTable.allColumns()).where(database.iceHelpTable.iceID.eq(id)).orderBy(database.iceHelpTable.iceHelpID.asc()),
                result -> extractIceHelpDef(database, result));
    }

    public static IceHelpDef createIceHelpDef(SALCrossDatabase database, Locale locale, String text, ICEDef iceDef, OptionDef optionDef) throws DatabaseException {
        ICEHelpDefInstance definition = new ICEHelpDefInstance(database);
        // The resource is created first because its id has to be on the definition before add
        // writes the row. A null text gives a resource with null data; any other text is encoded
        // with the platform default charset by String.getBytes().
        definition.setResourceID(ResourceMapper.createResourceDef(database, locale, null, text == null ? null : text.getBytes()).getID());
        // An option takes precedence: when both are given, only the option is set, and the ICE is
        // used only when optionDef is null.
        if (optionDef != null)
            definition.setOption(optionDef);
        else
            definition.setICE(iceDef);
        add(database, definition);
        return definition;
    }
    /**
     * The HelpText of an ICE (or of one of its options) of an equipment version in the locale; "" when
     * there is none. Global ICEs are found by reference name alone.
     */
    public static String getIceHelp(SALCrossDatabase database, String equipmentReferenceName, String majorVersion,
                                 String minorVersion, String iceReferenceName, String optionReferenceName,
                                 Locale locale, boolean isGlobal) {
        // A global ICE is looked up by name alone; any other ICE is looked up by name within the
        // equipment reference name and its major and minor version.
        ICEDef ice = isGlobal ? ICEMapper.findGlobalICEByReferenceName(database, iceReferenceName)
                : ICEMapper.findByReferenceNameAndVersion(database, iceReferenceName, equipmentReferenceName, majorVersion, minorVersion);
        if (ice == null)
            return "";
        IceHelpDef definition;
        if (optionReferenceName != null) {
            // For a global ICE the option is searched under that ICE's id. Otherwise it is
            // searched by name within the equipment version, keyed by the version rather than by
            // the ICE found above.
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
        // A help row with no text for the locale still yields "" rather than null, the same as
        // every other miss in this method.
        String text = definition.getHelpText(locale);
        return text == null ? "" : text;
    }

}
