/*
 * Maps permissions table rows to PermissionsDefInstance objects and back. Each row holds four
 * permit flags for one file type of one equipment definition. Reads build a select and pass it to
 * MapperSupport, which converts each row with extractPermissionsDef. On a failing query
 * MapperSupport prints the error and gives null or an empty list. add and save write the six
 * columns from values, and add stores the number that insert returns as the ID. The file type is
 * kept as its enum constant's name, both when writing and when filtering in
 * findByEquipmentIDAndFileType and findByFileType.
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
 * Reads and writes the file permissions of equipment definitions: per file type whether upload, download, viewing the logic and editing are allowed.
 */
public class PermissionsMapper {

    public static PermissionsDef extractPermissionsDef(SALCrossDatabase database, Result result) throws DatabaseException {
        PermissionsDefInstance definition = new PermissionsDefInstance(database);
        definition.setID(result.get(database.permissionsTable.permissionsID));
        definition.setEquipmentID(MapperSupport.zeroIfNull(result.get(database.permissionsTable.equipmentID)));
        // A null or unknown file type name reads as a null file type. Each null permit column
        // reads as false through Boolean.TRUE.equals.
        definition.setFileType(MapperSupport.toEnum(PermissionsFileType.class, result.get(database.permissionsTable.fileType)));
        definition.setPermitUpload(Boolean.TRUE.equals(result.get(database.permissionsTable.permitUpload)));
        definition.setPermitDownload(Boolean.TRUE.equals(result.get(database.permissionsTable.permitDownload)));
        definition.setPermitViewLogic(Boolean.TRUE.equals(result.get(database.permissionsTable.permitViewLogic)));
        definition.setPermitEdit(Boolean.TRUE.equals(result.get(database.permissionsTable.permitEdit)));
        return definition;
    }

    private static SetExpression[] values(SALCrossDatabase database, PermissionsDef definition) {
        return new SetExpression[] {
            database.permissionsTable.equipmentID.set(definition.getEquipment() == null ? null : definition.getEquipment().getID()),
            database.permissionsTable.fileType.set(MapperSupport.fromEnum(definition.getFileType())),
            database.permissionsTable.permitUpload.set(definition.isPermitUpload()),
            database.permissionsTable.permitDownload.set(definition.isPermitDownload()),
            database.permissionsTable.permitViewLogic.set(definition.isPermitViewLogic()),
            database.permissionsTable.permitEdit.set(definition.isPermitEdit())
        };
    }

    public static void add(SALCrossDatabase database, PermissionsDefInstance definition) throws DatabaseException {
        definition.setID(database.insert(values(database, definition)).longValue());
    }

    public static void save(SALCrossDatabase database, PermissionsDef definition) throws DatabaseException {
        // Matches the row by permissionsID alone, so the definition's ID must be set before save
        // is called.
        database.execute(database.buildUpdate(values(database, definition)).where(database.permissionsTable.permissionsID.eq(definition.getID())));
    }

    public static void delete(SALCrossDatabase database, long id) throws DatabaseException {
        database.execute(database.buildDelete(database.permissionsTable.tableSchema).where(database.permissionsTable.permissionsID.eq(id)));
    }

    /** The definition with this id; null for a null id or when there is none. */
    public static PermissionsDef findByID(SALCrossDatabase database, Long id) {
        if (id == null)
            return null;
        return MapperSupport.selectSingle(database, database.buildSelect(database.permissionsTable.allColumns()).where(database.permissionsTable.permissionsID.eq(id)),
                result -> extractPermissionsDef(database, result));
    }

    public static List<PermissionsDef> findByEquipmentID(SALCrossDatabase database, long id) {
        return MapperSupport.selectMultiple(database, database.buildSelect(database.permissionsTable.allColumns()).where(database.permissionsTable.equipmentID.eq(id)).orderBy(database.permissionsTable.permissionsID.asc()),
                result -> extractPermissionsDef(database, result));
    }

    public static PermissionsDef createPermissionsDef(SALCrossDatabase database, EquipmentDef equipmentDef,
                                                      PermissionsFileType fileType, boolean permitUpload,
                                                      boolean permitDownload, boolean permitViewLogic,
                                                      boolean permitEdit) throws DatabaseException {
        PermissionsDefInstance permissions = new PermissionsDefInstance(database);
        permissions.setEquipmentID(equipmentDef.getID());
        permissions.setFileType(fileType);
        permissions.setPermitUpload(permitUpload);
        permissions.setPermitDownload(permitDownload);
        permissions.setPermitViewLogic(permitViewLogic);
        permissions.setPermitEdit(permitEdit);
        // add inserts the six columns and then sets the returned number as the ID on permissions,
        // before the object is returned.
        add(database, permissions);
        return permissions;
    }
    public static PermissionsDef findByEquipmentIDAndFileType(SALCrossDatabase database, long equipmentID, PermissionsFileType fileType) {
        // selectSingle reads only the first row. If several rows share this equipment and file
        // type, the ascending permissionsID order makes the row with the lowest ID win; with no
        // match the result is null.
        return MapperSupport.selectSingle(database, database.buildSelect(database.permissionsTable.allColumns()).where(database.permissionsTable.equipmentID.eq(equipmentID).and(database.permissionsTable.fileType.eq(MapperSupport.fromEnum(fileType)))).orderBy(database.permissionsTable.permissionsID.asc()),
                result -> extractPermissionsDef(database, result));
    }
    public static List<PermissionsDef> findByFileType(SALCrossDatabase database, PermissionsFileType fileType) {
        // Returns rows of this file type across all equipment, lowest permissionsID first. The
        // type is compared by its constant name, as values stores it.
        return MapperSupport.selectMultiple(database, database.buildSelect(database.permissionsTable.allColumns()).where(database.permissionsTable.fileType.eq(MapperSupport.fromEnum(fileType))).orderBy(database.permissionsTable.permissionsID.asc()),
                result -> extractPermissionsDef(database, result));
    }

}
