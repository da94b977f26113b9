/*
 * Maps rows of the bacViewText table to BacviewTextDefInstance objects and back; each row ties a
 * text resource to a BACview screen and to an equipment, an ICE or an option.
 * extractBacviewTextDef reads a row, values lists the columns written by add and save, and the
 * finders select by one owner, by screen, or by an owner and a screen together.
 * createBacviewTextDef stores the text as resource data and links the most specific owner given.
 * getBacviewText goes from reference names and versions to the equipment, its screen by name, and
 * the option or ICE, and returns the stored text for a locale.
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
 * Reads and writes BACview texts: what an equipment, an ICE or an option puts on a BACview screen; the text is a resource.
 */
public class BACViewTextMapper {

    /**
     * The equipment, ICE and option keys are set as read, unlike the screen and resource keys,
     * which go through zeroIfNull; createBacviewTextDef links only one of the three owners.
     */
    public static BacviewTextDef extractBacviewTextDef(SALCrossDatabase database, Result result) throws DatabaseException {
        BacviewTextDefInstance definition = new BacviewTextDefInstance(database);
        definition.setID(result.get(database.bacViewTextTable.bacviewTextID));
        definition.setEquipmentID(result.get(database.bacViewTextTable.equipmentID));
        definition.setICEID(result.get(database.bacViewTextTable.iceID));
        definition.setOptionID(result.get(database.bacViewTextTable.optionID));
        definition.setBacviewScreenID(MapperSupport.zeroIfNull(result.get(database.bacViewTextTable.bacviewScreenID)));
        definition.setResourceID(MapperSupport.zeroIfNull(result.get(database.bacViewTextTable.resourceID)));
        definition.setIdentifier(MapperSupport.toEnum(BacviewIdentifier.class, result.get(database.bacViewTextTable.identifier)));
        return definition;
    }

    /**
     * Excludes bacviewTextID, which add takes from the insert and save uses only in its where
     * clause. A column added here must also be read in extractBacviewTextDef.
     */
    private static SetExpression[] values(SALCrossDatabase database, BacviewTextDef definition) {
        return new SetExpression[] {
            database.bacViewTextTable.equipmentID.set(definition.getEquipmentID()),
            database.bacViewTextTable.iceID.set(definition.getICEID()),
            database.bacViewTextTable.optionID.set(definition.getOptionID()),
            database.bacViewTextTable.bacviewScreenID.set(definition.getBacviewScreenID()),
            database.bacViewTextTable.resourceID.set(definition.getResourceID()),
            database.bacViewTextTable.identifier.set(MapperSupport.fromEnum(definition.getIdentifier()))
        };
    }

    public static void add(SALCrossDatabase database, BacviewTextDefInstance definition) throws DatabaseException {
        // The key returned by the insert becomes the definition's id, which the update and delete
        // below match on.
        definition.setID(database.insert(values(database, definition)).longValue());
    }

    public static void save(SALCrossDatabase database, BacviewTextDef definition) throws DatabaseException {
        // Overwrites every column listed in values on the row with the definition's id.
        database.execute(database.buildUpdate(values(database, definition)).where(database.bacViewTextTable.bacviewTextID.eq(definition.getID())));
    }

    public static void delete(SALCrossDatabase database, long id) throws DatabaseException {
        database.execute(database.buildDelete(database.bacViewTextTable.tableSchema).where(database.bacViewTextTable.bacviewTextID.eq(id)));
    }

    /** The definition with this id; null for a null id or when there is none. */
    public static BacviewTextDef findByID(SALCrossDatabase database, Long id) {
        if (id == null)
            return null;
        return MapperSupport.selectSingle(database, database.buildSelect(database.bacViewTextTable.allColumns()).where(database.bacViewTextTable.bacviewTextID.eq(id)),
                result -> extractBacviewTextDef(database, result));
    }

    /** A text of the option, else of the ICE, else of the equipment, on the screen. */
    public static BacviewTextDef createBacviewTextDef(SALCrossDatabase database, Locale locale, String text,
                                                      EquipmentDef equipmentDef, ICEDef iceDef, OptionDef optionDef,
                                                      BacviewScreenDef screen, BacviewIdentifier identifier) throws DatabaseException {
        BacviewTextDefInstance bacviewText = new BacviewTextDefInstance(database);
        // The text goes in as resource data, not as the display name (the reverse of
        // BACViewAlarmMapper), and is encoded by String.getBytes() with the platform default
        // charset. A null text gives null data.
        bacviewText.setResourceID(ResourceMapper.createResourceDef(database, locale, null, text == null ? null : text.getBytes()).getID());
        // Only the first non-null of option, ICE and equipment is linked; for example, an ICE and
        // an equipment given with no option links the ICE alone.
        if (optionDef != null)
            bacviewText.setOption(optionDef);
        else if (iceDef != null)
            bacviewText.setICE(iceDef);
        else
            bacviewText.setEquipment(equipmentDef);
        // The screen is linked whichever owner was chosen; the finders below pair it with the
        // owner's id.
        bacviewText.setBacviewScreen(screen);
        bacviewText.setIdentifier(identifier);
        // Inserted after the resource is created, so the row stores the resource id made above.
        add(database, bacviewText);
        return bacviewText;
    }
    public static List<BacviewTextDef> findByEquipmentID(SALCrossDatabase database, long equipmentID) {
        return MapperSupport.selectMultiple(database, database.buildSelect(database.bacViewTextTable.allColumns()).where(database.bacViewTextTable.equipmentID.eq(equipmentID)).orderBy(database.bacViewTextTable.bacviewTextID.asc()),
                result -> extractBacviewTextDef(database, result));
    }
    public static List<BacviewTextDef> findByICEID(SALCrossDatabase database, long iceID) {
        return MapperSupport.selectMultiple(database, database.buildSelect(database.bacViewTextTable.allColumns()).where(database.bacViewTextTable.iceID.eq(iceID)).orderBy(database.bacViewTextTable.bacviewTextID.asc()),
                result -> extractBacviewTextDef(database, result));
    }
    public static List<BacviewTextDef> findByOptionID(SALCrossDatabase database, long optionID) {
        return MapperSupport.selectMultiple(database, database.buildSelect(database.bacViewTextTable.allColumns()).where(database.bacViewTextTable.optionID.eq(optionID)).orderBy(database.bacViewTextTable.bacviewTextID.asc()),
                result -> extractBacviewTextDef(database, result));
    }
    /**
     * Returns all texts on one screen, for any owner, in ascending id order.
     */
    public static List<BacviewTextDef> findByScreenID(SALCrossDatabase database, long screenID) {
        return MapperSupport.selectMultiple(database, database.buildSelect(database.bacViewTextTable.allColumns()).where(database.bacViewTextTable.bacviewScreenID.eq(screenID)).orderBy(database.bacViewTextTable.bacviewTextID.asc()),
                result -> extractBacviewTextDef(database, result));
    }
    public static BacviewTextDef findByEquipmentAndScreenID(SALCrossDatabase database, long equipmentID, long screenID) {
        // Ascending id order fixes which row comes first when several texts of one equipment share
        // the screen; the ICE and option variants below work the same way.
        return MapperSupport.selectSingle(database, database.buildSelect(database.bacViewTextTable.allColumns()).where(database.bacViewTextTable.equipmentID.eq(equipmentID).and(database.bacViewTextTable.bacviewScreenID.eq(screenID))).orderBy(database.bacViewTextTable.bacviewTextID.asc()),
                result -> extractBacviewTextDef(database, result));
    }
    public static BacviewTextDef findByICEAndScreenID(SALCrossDatabase database, long iceID, long screenID) {
        return MapperSupport.selectSingle(database, database.buildSelect(database.bacViewTextTable.allColumns()).where(database.bacViewTextTable.iceID.eq(iceID).and(database.bacViewTextTable.bacviewScreenID.eq(screenID))).orderBy(database.bacViewTextTable.bacviewTextID.asc()),
                result -> extractBacviewTextDef(database, result));
    }
    public static BacviewTextDef findByOptionAndScreenID(SALCrossDatabase database, long optionID, long screenID) {
        return MapperSupport.selectSingle(database, database.buildSelect(database.bacViewTextTable.allColumns()).where(database.bacViewTextTable.optionID.eq(optionID).and(database.bacViewTextTable.bacviewScreenID.eq(screenID))).orderBy(database.bacViewTextTable.bacviewTextID.asc()),
                result -> extractBacviewTextDef(database, result));
    }
    /**
     * The text on a screen of an equipment version in the locale: of the option when an option is
     * named, else of the ICE when one is named, else of the equipment itself; null when there is none.
     */
    public static String getBacviewText(SALCrossDatabase database, String equipmentReferenceName, String majorVersion,
                                        String minorVersion, String iceReferenceName, String optionReferenceName,
                                        String screenName, Locale locale) {
        // The equipment version is resolved first, and both the screen lookup and the
        // equipment-level text use its id. If there is no such equipment, the method returns null.
        EquipmentDef equipment = EquipmentMapper.findByReferenceNameAndVersion(database, equipmentReferenceName, majorVersion, minorVersion);
        if (equipment == null)
            return null;
        // Screen names are looked up within this equipment only, so the same name on another
        // equipment is not found here.
        BacviewScreenDef screen = BACViewScreenMapper.findByScreenName(database, screenName, equipment.getID());
        if (screen == null)
            return null;
        BacviewTextDef text;
        // The option name takes precedence. The ICE name is used only when no option is named, and
        // the equipment text only when neither is named.
        if (optionReferenceName != null) {
            // The option and the ICE are resolved by their reference names together with the
            // equipment reference name and version, not by the equipment id found above.
            OptionDef option = OptionMapper.findByReferenceName(database, optionReferenceName, equipmentReferenceName, majorVersion, minorVersion);
            text = option == null ? null : findByOptionAndScreenID(database, option.getID(), screen.getID());
        } else if (iceReferenceName != null) {
            ICEDef ice = ICEMapper.findByReferenceNameAndVersion(database, iceReferenceName, equipmentReferenceName, majorVersion, minorVersion);
            text = ice == null ? null : findByICEAndScreenID(database, ice.getID(), screen.getID());
        } else {
            text = findByEquipmentAndScreenID(database, equipment.getID(), screen.getID());
        }
        // The stored text is read back in the given locale. A missing option, ICE or text all end
        // in null here.
        return text == null ? null : text.getBacviewText(locale);
    }

}
