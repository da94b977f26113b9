/*
 * Maps rows of the configuration-text table to ConfigurationTextDef objects and back. A row points
 * to an ICE or to an option, and it holds a resource id instead of the text itself.
 * extractConfigurationTextDef and values convert in each direction; add, save and delete write
 * rows keyed by the generated id. createConfigurationTextDef first stores the text as a new
 * resource and then inserts the row. getConfigurationText chains ICEMapper and OptionMapper
 * lookups from reference names down to a localized string.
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
 * Reads and writes configuration texts of ICEs and options; the text itself is a resource.
 */
public class ConfigurationTextMapper {

    /**
     * iceID and optionID are copied as read, so the one that a row does not use can stay null.
     * resourceID goes through zeroIfNull, and the identifier column is turned into a
     * ConfigurationTextIdentifier with MapperSupport.toEnum.
     */
    public static ConfigurationTextDef extractConfigurationTextDef(SALCrossDatabase database, Result result) throws DatabaseException {
        ConfigurationTextDefInstance definition = new ConfigurationTextDefInstance(database);
        definition.setID(result.get(database.configurationTextTable.configurationTextID));
        definition.setICEID(result.get(database.configurationTextTable.iceID));
        definition.setOptionID(result.get(database.configurationTextTable.optionID));
        definition.setResourceID(MapperSupport.zeroIfNull(result.get(database.configurationTextTable.resourceID)));
        definition.setIdentifier(MapperSupport.toEnum(ConfigurationTextIdentifier.class, result.get(database.configurationTextTable.identifier)));
        return definition;
    }

    /**
     * Leaves out the key column. The identifier is written through MapperSupport.fromEnum, the
     * counterpart of the toEnum call in extractConfigurationTextDef, so a stored value reads back
     * as the same constant.
     */
    private static SetExpression[] values(SALCrossDatabase database, ConfigurationTextDef definition) {
        return new SetExpression[] {
            database.configurationTextTable.iceID.set(definition.getICEID()),
            database.configurationTextTable.optionID.set(definition.getOptionID()),
            database.configurationTextTable.resourceID.set(definition.getResourceID()),
            database.configurationTextTable.identifier.set(MapperSupport.fromEnum(definition.getIdentifier()))
        };
    }

    public static void add(SALCrossDatabase database, ConfigurationTextDefInstance definition) throws DatabaseException {
        // Stores the generated key on the instance so that save and delete can address the new
        // row.
        definition.setID(database.insert(values(database, definition)).longValue());
    }

    public static void save(SALCrossDatabase database, ConfigurationTextDef definition) throws DatabaseException {
        // Rewrites the ICE, option, resource and identifier columns of the row with this id.
        database.execute(database.buildUpdate(values(database, definition)).where(database.configurationTextTable.configurationTextID.eq(definition.getID())));
    }

    public static void delete(SALCrossDatabase database, long id) throws DatabaseException {
        database.execute(database.buildDelete(database.configurationTextTable.tableSchema).where(database.configurationTextTable.configurationTextID.eq(id)));
    }

    /** The definition with this id; null for a null id or when there is none. */
    public static ConfigurationTextDef findByID(SALCrossDatabase database, Long id) {
        if (id == null)
            return null;
        return MapperSupport.selectSingle(database, database.buildSelect(database.configurationTextTable.allColumns()).where(database.configurationTextTable.configurationTextID.eq(id)),
                result -> extractConfigurationTextDef(database, result));
    }

    public static ConfigurationTextDef findByOption(SALCrossDatabase database, long id) {
        // Matches on optionID and sorts by ascending configurationTextID before selectSingle picks
        // the result.
        return MapperSupport.selectSingle(database, database.buildSelect(database.configurationTextTable.allColumns()).where(database.configurationTextTable.optionID.eq(id)).orderBy(database.configurationTextTable.configurationTextID.asc()),
                result -> extractConfigurationTextDef(database, result));
    }

    public static ConfigurationTextDef findByICEID(SALCrossDatabase database, long id) {
        // Same as findByOption, but it matches on iceID.
        return MapperSupport.selectSingle(database, database.buildSelect(database.configurationTextTable.allColumns()).where(database.configurationTextTable.iceID.eq(id)).orderBy(database.configurationTextTable.configurationTextID.asc()),
                result -> extractConfigurationTextDef(database, result));
    }

    /**
     * Either optionDef or iceDef should be given. The row is linked to exactly one of them, chosen
     * in the branch below.
     */
    public static ConfigurationTextDef createConfigurationTextDef(SALCrossDatabase database, Locale locale, String text, ICEDef iceDef, OptionDef optionDef, ConfigurationTextIdentifier identifier) throws DatabaseException {
        ConfigurationTextDefInstance definition = new ConfigurationTextDefInstance(database);
        // The resource row is inserted first so that its id exists before the configuration-text
        // row refers to it. A null text gives null resource data. Otherwise String.getBytes
        // encodes the text with the platform default charset. No display name is passed.
        definition.setResourceID(ResourceMapper.createResourceDef(database, locale, null, text == null ? null : text.getBytes()).getID());
        // When both are given, the option wins and iceDef is ignored. When both are null, setICE
        // receives null.
        if (optionDef != null)
            definition.setOption(optionDef);
        else
            definition.setICE(iceDef);
        definition.setIdentifier(identifier);
        add(database, definition);
        return definition;
    }
    /**
     * The ConfigurationText of an ICE (or of one of its options) of an equipment version in the locale; "" when
     * there is none. Global ICEs are found by reference name alone.
     */
    public static String getConfigurationText(SALCrossDatabase database, String equipmentReferenceName, String majorVersion,
                                 String minorVersion, String iceReferenceName, String optionReferenceName,
                                 Locale locale, boolean isGlobal) {
        // A global ICE is looked up by its reference name only, and the equipment name and version
        // arguments are ignored. A non-global ICE must match all four values. A miss at this step
        // or any later one returns "" instead of null.
        ICEDef ice = isGlobal ? ICEMapper.findGlobalICEByReferenceName(database, iceReferenceName)
                : ICEMapper.findByReferenceNameAndVersion(database, iceReferenceName, equipmentReferenceName, majorVersion, minorVersion);
        if (ice == null)
            return "";
        ConfigurationTextDef definition;
        if (optionReferenceName != null) {
            // For a global ICE, the option is looked up within the ICE found above through its id.
            // For a non-global ICE, the option is looked up by equipment and version, and the ICE
            // found above only serves as a gate.
            OptionDef option = isGlobal ? OptionMapper.findGlobalIceOptionByReferenceName(database, optionReferenceName, ice.getID())
                    : OptionMapper.findByReferenceName(database, optionReferenceName, equipmentReferenceName, majorVersion, minorVersion);
            if (option == null)
                return "";
            definition = findByOption(database, option.getID());
        } else {
            definition = findByICEID(database, ice.getID());
        }
        if (definition == null)
            return "";
        // A text that the definition has no value for in this locale also comes back as "".
        String text = definition.getConfigurationText(locale);
        return text == null ? "" : text;
    }

}
