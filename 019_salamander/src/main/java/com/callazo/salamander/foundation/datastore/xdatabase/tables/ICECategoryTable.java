/*
 * Builds ice_category: an auto-generate ice_category_id primary key, equipment_id and resource_id
 * with foreign keys to the equipment and resource tables, sort_order, and four boolean flags.
 * ICETable reads iceCategoryID from an instance of this class, so this table comes after
 * EquipmentTable and ResourceTable and before ICETable in the build order. Its show_in_spec,
 * show_in_engineering and publish columns share names with columns of ice, so a join of the two
 * must qualify them by table name.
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
 * Schema of the "ice_category" table of a library database. Column names are snake case of the field names.
 */
public class ICECategoryTable {
    public TableSchema tableSchema;

    public LongColumn iceCategoryID;
    public LongColumn equipmentID;
    public LongColumn resourceID;
    public BoolColumn multiselect;
    public LongColumn sortOrder;
    public BoolColumn showInSpec;
    public BoolColumn showInEngineering;
    public BoolColumn publish;
    public ForeignKey equipmentForeignKey;
    public ForeignKey resourceForeignKey;

    ICECategoryTable(DatabaseSchema schema, EquipmentTable equipmentTable, ResourceTable resourceTable) {
        tableSchema = schema.addTable("ice_category");
        iceCategoryID = tableSchema.addLongColumn("ice_category_id");
        equipmentID = tableSchema.addLongColumn("equipment_id");
        resourceID = tableSchema.addLongColumn("resource_id");
        multiselect = tableSchema.addBoolColumn("multiselect");
        sortOrder = tableSchema.addLongColumn("sort_order");
        showInSpec = tableSchema.addBoolColumn("show_in_spec");
        showInEngineering = tableSchema.addBoolColumn("show_in_engineering");
        publish = tableSchema.addBoolColumn("publish");
        equipmentForeignKey = tableSchema.addForeignKey("fk_ice_category_equipment_id", new Column[]{equipmentID}).references(new Column[]{equipmentTable.equipmentID});
        // Both keys are added after the columns they use, because equipmentID and resourceID are
        // null until assigned above.
        resourceForeignKey = tableSchema.addForeignKey("fk_ice_category_resource_id", new Column[]{resourceID}).references(new Column[]{resourceTable.resourceID});
        tableSchema.setAutoGenerate(iceCategoryID);
        tableSchema.setPrimaryKey(new Column[]{iceCategoryID});
    }

    public String getName() {
        return tableSchema.getName();
    }

    public SQLType[] allColumns() {
        // Eight entries in add order: the three id columns, multiselect, sort_order, then the
        // remaining flags.
        return new SQLType[] {iceCategoryID, equipmentID, resourceID, multiselect, sortOrder, showInSpec, showInEngineering, publish};
    }
}
