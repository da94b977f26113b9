/*
 * Builds equipment_touch with the same column layout as bacview_file: an auto-generate
 * equipment_touch_id primary key, equipment_id linked by a foreign key to the equipment table,
 * file_name, blob data and an identifier of size 32. The equipment table object must be built
 * first, because its equipmentID field is read during construction.
 */
package com.callazo.salamander.foundation.datastore.xdatabase.tables;

import com.callazo.green.addonsupport.xdatabase.DatabaseSchema;
import com.callazo.green.addonsupport.xdatabase.ForeignKey;
import com.callazo.green.addonsupport.xdatabase.TableSchema;
import com.callazo.green.addonsupport.xdatabase.column.BlobColumn;
import com.callazo.green.addonsupport.xdatabase.column.LongColumn;
import com.callazo.green.addonsupport.xdatabase.column.StringColumn;
import com.callazo.green.addonsupport.xdatabase.dsl.Column;
import com.callazo.green.addonsupport.xdatabase.type.SQLType;

/**
 * Schema of the "equipment_touch" table of a library database. Column names are snake case of the field names.
 */
public class EquipmentTouchTable {
    public TableSchema tableSchema;

    public LongColumn equipmentTouchID;
    public LongColumn equipmentID;
    public StringColumn fileName;
    public BlobColumn data;
    public StringColumn identifier;
    public ForeignKey equipmentForeignKey;

    EquipmentTouchTable(DatabaseSchema schema, EquipmentTable equipmentTable) {
        tableSchema = schema.addTable("equipment_touch");
        equipmentTouchID = tableSchema.addLongColumn("equipment_touch_id");
        equipmentID = tableSchema.addLongColumn("equipment_id");
        fileName = tableSchema.addStringColumn("file_name", 255);
        data = tableSchema.addBlobColumn("data");
        identifier = tableSchema.addStringColumn("identifier", 32);
        // The key name follows fk_<table>_<column>, and its one-element arrays make this a
        // single-column key.
        equipmentForeignKey = tableSchema.addForeignKey("fk_equipment_touch_equipment_id", new Column[]{equipmentID}).references(new Column[]{equipmentTable.equipmentID});
        tableSchema.setAutoGenerate(equipmentTouchID);
        tableSchema.setPrimaryKey(new Column[]{equipmentTouchID});
    }

    public String getName() {
        return tableSchema.getName();
    }

    public SQLType[] allColumns() {
        // Five entries in add order. The foreign key is kept in its own field and is not returned
        // here.
        return new SQLType[] {equipmentTouchID, equipmentID, fileName, data, identifier};
    }
}
