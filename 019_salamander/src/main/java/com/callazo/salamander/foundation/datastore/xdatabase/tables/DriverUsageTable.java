/*
 * Builds driver_usage, which ties equipment rows to driver rows. Besides its auto-generate
 * driver_usage_id primary key, it holds equipment_id and driver_id, each with its own foreign key,
 * and an is_default flag. Both EquipmentTable and DriverTable instances must exist before
 * construction, because their id fields are read. Nothing in this constructor limits how many rows
 * for one equipment_id may have is_default set.
 */
package com.callazo.salamander.foundation.datastore.xdatabase.tables;

import com.callazo.green.addonsupport.xdatabase.DatabaseSchema;
import com.callazo.green.addonsupport.xdatabase.ForeignKey;
import com.callazo.green.addonsupport.xdatabase.TableSchema;
import com.callazo.green.addonsupport.xdatabase.column.BoolColumn;
import com.callazo.green.addonsupport.xdatabase.column.LongColumn;
import com.callazo.green.addonsupport.xdatabase.dsl.Column;
import com.callazo.green.addonsupport.xdatabase.type.SQLType;

/**
 * Schema of the "driver_usage" table of a library database. Column names are snake case of the field names.
 */
public class DriverUsageTable {
    public TableSchema tableSchema;

    public LongColumn driverUsageID;
    public LongColumn equipmentID;
    public LongColumn driverID;
    public BoolColumn isDefault;
    public ForeignKey equipmentForeignKey;
    public ForeignKey driverForeignKey;

    DriverUsageTable(DatabaseSchema schema, EquipmentTable equipmentTable, DriverTable driverTable) {
        tableSchema = schema.addTable("driver_usage");
        driverUsageID = tableSchema.addLongColumn("driver_usage_id");
        equipmentID = tableSchema.addLongColumn("equipment_id");
        driverID = tableSchema.addLongColumn("driver_id");
        isDefault = tableSchema.addBoolColumn("is_default");
        equipmentForeignKey = tableSchema.addForeignKey("fk_driver_usage_equipment_id", new Column[]{equipmentID}).references(new Column[]{equipmentTable.equipmentID});
        driverForeignKey = tableSchema.addForeignKey("fk_driver_usage_driver_id", new Column[]{driverID}).references(new Column[]{driverTable.driverID});
        tableSchema.setAutoGenerate(driverUsageID);
        tableSchema.setPrimaryKey(new Column[]{driverUsageID});
    }

    public String getName() {
        return tableSchema.getName();
    }

    public SQLType[] allColumns() {
        // Four entries: the three id columns first, then is_default.
        return new SQLType[] {driverUsageID, equipmentID, driverID, isDefault};
    }
}
