/*
 * Builds the bacview_screen table on a shared DatabaseSchema: five columns, a foreign key from
 * equipment_id to the equipment table, and bacview_screen_id as the auto-generate column and sole
 * primary key. BACViewTextTable reads bacviewScreenID from an instance of this class to build its
 * own key. This table must therefore be constructed after the equipment table and before
 * bacview_text.
 */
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
 * Schema of the "bacview_screen" table of a library database. Column names are snake case of the field names.
 */
public class BACViewScreenTable {
    public TableSchema tableSchema;

    public LongColumn bacviewScreenID;
    public LongColumn equipmentID;
    public StringColumn screenName;
    public BoolColumn systemScreen;
    public LongColumn sortOrder;
    public ForeignKey equipmentForeignKey;

    BACViewScreenTable(DatabaseSchema schema, EquipmentTable equipmentTable) {
        tableSchema = schema.addTable("bacview_screen");
        bacviewScreenID = tableSchema.addLongColumn("bacview_screen_id");
        equipmentID = tableSchema.addLongColumn("equipment_id");
        screenName = tableSchema.addStringColumn("screen_name", 255);
        systemScreen = tableSchema.addBoolColumn("system_screen");
        // sort_order is a plain long column, and this constructor declares no key that keeps its
        // values distinct per equipment_id.
        sortOrder = tableSchema.addLongColumn("sort_order");
        equipmentForeignKey = tableSchema.addForeignKey("fk_bacview_screen_equipment_id", new Column[]{equipmentID}).references(new Column[]{equipmentTable.equipmentID});
        tableSchema.setAutoGenerate(bacviewScreenID);
        tableSchema.setPrimaryKey(new Column[]{bacviewScreenID});
    }

    public String getName() {
        return tableSchema.getName();
    }

    public SQLType[] allColumns() {
        // Five entries in add order, with bacview_screen_id first and sort_order last. A new array
        // is made on each call.
        return new SQLType[] {bacviewScreenID, equipmentID, screenName, systemScreen, sortOrder};
    }
}
