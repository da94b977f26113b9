/*
 * Maps rows of the bacViewAlarm table to BacviewAlarmDefInstance objects and back.
 * extractBacviewAlarmDef reads a row, and values gives the columns that add and save write. An
 * alarm row points at an ICE or an option and at a resource. createBacviewAlarmDef first creates
 * that resource from the display name, then links the option when one is given, else the ICE, and
 * inserts the row. getBacviewAlarms resolves reference names and versions through OptionMapper or
 * ICEMapper, then lists alarms by the found id.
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
 * Reads and writes the BACview alarms of ICEs and options; the description of an alarm is a resource.
 */
public class BACViewAlarmMapper {

    /**
     * The ICE, option and resource keys go through MapperSupport.zeroIfNull; createBacviewAlarmDef
     * links only one of an option and an ICE. Horn uses Boolean.TRUE.equals, so a null column
     * reads as false.
     */
    public static BacviewAlarmDef extractBacviewAlarmDef(SALCrossDatabase database, Result result) throws DatabaseException {
        BacviewAlarmDefInstance definition = new BacviewAlarmDefInstance(database);
        definition.setID(result.get(database.bacViewAlarmTable.bacviewAlarmID));
        definition.setAlarmId(result.get(database.bacViewAlarmTable.alarmId));
        definition.setICEID(MapperSupport.zeroIfNull(result.get(database.bacViewAlarmTable.iceID)));
        definition.setOptionID(MapperSupport.zeroIfNull(result.get(database.bacViewAlarmTable.optionID)));
        definition.setResourceID(MapperSupport.zeroIfNull(result.get(database.bacViewAlarmTable.resourceID)));
        definition.setHorn(Boolean.TRUE.equals(result.get(database.bacViewAlarmTable.horn)));
        definition.setIdentifier(MapperSupport.toEnum(BacviewIdentifier.class, result.get(database.bacViewAlarmTable.identifier)));
        return definition;
    }

    /**
     * The alarm's own key is left out: add gets it from the insert, and save uses it only in the
     * where clause. Keep this list in step with extractBacviewAlarmDef so that a saved alarm reads
     * back the same.
     */
    private static SetExpression[] values(SALCrossDatabase database, BacviewAlarmDef definition) {
        return new SetExpression[] {
            database.bacViewAlarmTable.alarmId.set(definition.getAlarmId()),
            database.bacViewAlarmTable.iceID.set(definition.getICEID()),
            database.bacViewAlarmTable.optionID.set(definition.getOptionID()),
            database.bacViewAlarmTable.resourceID.set(definition.getResourceID()),
            database.bacViewAlarmTable.horn.set(definition.isHorn()),
            database.bacViewAlarmTable.identifier.set(MapperSupport.fromEnum(definition.getIdentifier()))
        };
    }

    public static void add(SALCrossDatabase database, BacviewAlarmDefInstance definition) throws DatabaseException {
        // Stores the key the insert returns, which save, delete and findByID then use to reach the
        // row.
        definition.setID(database.insert(values(database, definition)).longValue());
    }

    public static void save(SALCrossDatabase database, BacviewAlarmDef definition) throws DatabaseException {
        // Overwrites every column listed in values on the row with the definition's id.
        database.execute(database.buildUpdate(values(database, definition)).where(database.bacViewAlarmTable.bacviewAlarmID.eq(definition.getID())));
    }

    public static void delete(SALCrossDatabase database, long id) throws DatabaseException {
        database.execute(database.buildDelete(database.bacViewAlarmTable.tableSchema).where(database.bacViewAlarmTable.bacviewAlarmID.eq(id)));
    }

    /** The definition with this id; null for a null id or when there is none. */
    public static BacviewAlarmDef findByID(SALCrossDatabase database, Long id) {
        if (id == null)
            return null;
        return MapperSupport.selectSingle(database, database.buildSelect(database.bacViewAlarmTable.allColumns()).where(database.bacViewAlarmTable.bacviewAlarmID.eq(id)),
                result -> extractBacviewAlarmDef(database, result));
    }

    /**
     * Returns the alarms of one ICE in ascending alarm row id order; findByOptionID does the same
     * for an option.
     */
    public static List<BacviewAlarmDef> findByICEID(SALCrossDatabase database, long id) {
        return MapperSupport.selectMultiple(database, database.buildSelect(database.bacViewAlarmTable.allColumns()).where(database.bacViewAlarmTable.iceID.eq(id)).orderBy(database.bacViewAlarmTable.bacviewAlarmID.asc()),
                result -> extractBacviewAlarmDef(database, result));
    }

    public static List<BacviewAlarmDef> findByOptionID(SALCrossDatabase database, long id) {
        return MapperSupport.selectMultiple(database, database.buildSelect(database.bacViewAlarmTable.allColumns()).where(database.bacViewAlarmTable.optionID.eq(id)).orderBy(database.bacViewAlarmTable.bacviewAlarmID.asc()),
                result -> extractBacviewAlarmDef(database, result));
    }

    public static BacviewAlarmDef createBacviewAlarmDef(SALCrossDatabase database, Locale locale, String alarmId,
                                                        String displayName, boolean horn, ICEDef iceDef, OptionDef optionDef,
                                                        BacviewIdentifier identifier) throws DatabaseException {
        BacviewAlarmDefInstance alarm = new BacviewAlarmDefInstance(database);
        // The display name goes to createResourceDef as its text with no data, and the alarm
        // stores the new resource's id. The resource is made before the alarm row is inserted.
        alarm.setResourceID(ResourceMapper.createResourceDef(database, locale, displayName, null).getID());
        alarm.setAlarmId(alarmId);
        alarm.setHorn(horn);
        // When both an option and an ICE are given, only the option is linked; iceDef is not used
        // in that case and may be null.
        if (optionDef != null)
            alarm.setOption(optionDef);
        else
            alarm.setICE(iceDef);
        alarm.setIdentifier(identifier);
        add(database, alarm);
        return alarm;
    }

    /** The alarms of the option when one is named, else of the ICE, of an equipment version. */
    public static List<BacviewAlarmDef> getBacviewAlarms(SALCrossDatabase database, String equipmentReferenceName,
                                                         String majorVersion, String minorVersion,
                                                         String iceReferenceName, String optionReferenceName) {
        // A named option takes precedence, and the ICE name is then not used at all.
        if (optionReferenceName != null) {
            OptionDef option = OptionMapper.findByReferenceName(database, optionReferenceName, equipmentReferenceName, majorVersion, minorVersion);
            // An option that does not exist for that equipment version gives a new empty list,
            // never null, so callers can iterate the result directly; the same holds for a missing
            // ICE below.
            return option == null ? new ArrayList<BacviewAlarmDef>() : findByOptionID(database, option.getID());
        }
        ICEDef ice = ICEMapper.findByReferenceNameAndVersion(database, iceReferenceName, equipmentReferenceName, majorVersion, minorVersion);
        return ice == null ? new ArrayList<BacviewAlarmDef>() : findByICEID(database, ice.getID());
    }

}
