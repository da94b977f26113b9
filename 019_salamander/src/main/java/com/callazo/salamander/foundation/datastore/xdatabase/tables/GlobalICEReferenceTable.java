/*
 * Builds global_ice_reference, a three-column table that pairs an equipment_id with an ice_id
 * under an auto-generate global_ice_reference_id primary key. Each of the two ids has its own
 * foreign key. The constructor reads iceTable.iceID, so it can run only after ICETable exists, and
 * ICETable itself needs ICECategoryTable and ResourceTable.
 */
package com.callazo.salamander.foundation.datastore.xdatabase.tables;

import com.callazo.green.addonsupport.xdatabase.DatabaseSchema;
import com.callazo.green.addonsupport.xdatabase.ForeignKey;
import com.callazo.green.addonsupport.xdatabase.TableSchema;
import com.callazo.green.addonsupport.xdatabase.column.LongColumn;
import com.callazo.green.addonsupport.xdatabase.dsl.Column;
import com.callazo.green.addonsupport.xdatabase.type.SQLType;

/**
 * Schema of the "global_ice_reference" table of a library database. Column names are snake case of the field names.
 */
public class GlobalICEReferenceTable {
    public TableSchema tableSchema;

    public LongColumn globalIceReferenceID;
    public LongColumn equipmentID;
    public LongColumn iceID;
    public ForeignKey equipmentForeignKey;
    public ForeignKey iceForeignKey;

    GlobalICEReferenceTable(DatabaseSchema schema, EquipmentTable equipmentTable, ICETable iceTable) {
        tableSchema = schema.addTable("global_ice_reference");
        globalIceReferenceID = tableSchema.addLongColumn("global_ice_reference_id");
        equipmentID = tableSchema.addLongColumn("equipment_id");
        iceID = tableSchema.addLongColumn("ice_id");
        equipmentForeignKey = tableSchema.addForeignKey("fk_global_ice_reference_equipment_id", new Column[]{equipmentID}).references(new Column[]{equipmentTable.equipmentID});
        // This constructor declares no key spanning both equipment_id and ice_id, so a repeated
        // pair is not rejected by anything shown here.
        iceForeignKey = tableSchema.addForeignKey("fk_global_ice_reference_ice_id", new Column[]{iceID}).references(new Column[]{iceTable.iceID});
        tableSchema.setAutoGenerate(globalIceReferenceID);
        tableSchema.setPrimaryKey(new Column[]{globalIceReferenceID});
    }

    public String getName() {
        return tableSchema.getName();
    }

    public SQLType[] allColumns() {
        // Three entries: the primary key, equipment_id, ice_id.
        return new SQLType[] {globalIceReferenceID, equipmentID, iceID};
    }
}
