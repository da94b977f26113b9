package com.callazo.salamander.foundation.datastore.xdatabase.tables;

import com.callazo.green.addonsupport.xdatabase.DatabaseSchema;
import com.callazo.green.addonsupport.xdatabase.ForeignKey;
import com.callazo.green.addonsupport.xdatabase.TableSchema;
import com.callazo.green.addonsupport.xdatabase.column.BoolColumn;
import com.callazo.green.addonsupport.xdatabase.column.LongColumn;
import com.callazo.green.addonsupport.xdatabase.column.StringColumn;
import com.callazo.green.addonsupport.xdatabase.dsl.Column;
import com.callazo.green.addonsupport.xdatabase.type.SQLType;

/**
 * Schema of the "permissions" table of a library database. Column names are snake case of the field names.
 */
public class PermissionsTable {
    public TableSchema tableSchema;

    public LongColumn permissionsID;
    public LongColumn equipmentID;
    public StringColumn fileType;
    public BoolColumn permitUpload;
    public BoolColumn permitDownload;
    public BoolColumn permitViewLogic;
    public BoolColumn permitEdit;
    public ForeignKey equipmentForeignKey;

    /**
     * Must be given a built EquipmentTable; a null one throws a NullPointerException at the
     * foreign key line.
     */
    PermissionsTable(DatabaseSchema schema, EquipmentTable equipmentTable) {
        tableSchema = schema.addTable("permissions");
        permissionsID = tableSchema.addLongColumn("permissions_id");
        equipmentID = tableSchema.addLongColumn("equipment_id");
        fileType = tableSchema.addStringColumn("file_type", 32);
        permitUpload = tableSchema.addBoolColumn("permit_upload");
        permitDownload = tableSchema.addBoolColumn("permit_download");
        permitViewLogic = tableSchema.addBoolColumn("permit_view_logic");
        permitEdit = tableSchema.addBoolColumn("permit_edit");
        equipmentForeignKey = tableSchema.addForeignKey("fk_permissions_equipment_id", new Column[]{equipmentID}).references(new Column[]{equipmentTable.equipmentID});
        tableSchema.setAutoGenerate(permissionsID);
        tableSchema.setPrimaryKey(new Column[]{permissionsID});
    }

    public String getName() {
        return tableSchema.getName();
    }

    public SQLType[] allColumns() {
        // Returns a fresh array of all seven columns in the order they were added, without the
        // foreign key.
        return new SQLType[] {permissionsID, equipmentID, fileType, permitUpload, permitDownload, permitViewLogic, permitEdit};
    }
}
