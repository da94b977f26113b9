/*
 * Builds equipment_category: an auto-generate equipment_category_id primary key, a reference name,
 * resource_id, sort_order and a publish flag. No foreign keys are declared, so the constructor
 * needs only the DatabaseSchema and can run in any order relative to the other tables.
 */
package com.callazo.salamander.foundation.datastore.xdatabase.tables;

import com.callazo.green.addonsupport.xdatabase.DatabaseSchema;
import com.callazo.green.addonsupport.xdatabase.TableSchema;
import com.callazo.green.addonsupport.xdatabase.column.BoolColumn;
import com.callazo.green.addonsupport.xdatabase.column.LongColumn;
import com.callazo.green.addonsupport.xdatabase.column.StringColumn;
import com.callazo.green.addonsupport.xdatabase.dsl.Column;
import com.callazo.green.addonsupport.xdatabase.type.SQLType;

/**
 * Schema of the "equipment_category" table of a library database. Column names are snake case of the field names.
 */
public class EquipmentCategoryTable {
    public TableSchema tableSchema;

    public LongColumn equipmentCategoryID;
    public StringColumn referenceName;
    public LongColumn resourceID;
    public LongColumn sortOrder;
    public BoolColumn publish;

    EquipmentCategoryTable(DatabaseSchema schema) {
        tableSchema = schema.addTable("equipment_category");
        equipmentCategoryID = tableSchema.addLongColumn("equipment_category_id");
        referenceName = tableSchema.addStringColumn("reference_name", 255);
        // Unlike ice_category, this resource_id gets no foreign key to the resource table.
        resourceID = tableSchema.addLongColumn("resource_id");
        sortOrder = tableSchema.addLongColumn("sort_order");
        publish = tableSchema.addBoolColumn("publish");
        tableSchema.setAutoGenerate(equipmentCategoryID);
        tableSchema.setPrimaryKey(new Column[]{equipmentCategoryID});
    }

    public String getName() {
        return tableSchema.getName();
    }

    public SQLType[] allColumns() {
        // Five entries in add order, with the primary key first and publish last.
        return new SQLType[] {equipmentCategoryID, referenceName, resourceID, sortOrder, publish};
    }
}
