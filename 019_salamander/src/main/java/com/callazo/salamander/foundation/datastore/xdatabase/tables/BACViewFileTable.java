/*
 * Builds the bacview_file table on a shared DatabaseSchema: five columns, including a blob data
 * column, a foreign key from equipment_id to the equipment table's id, and bacview_file_id as the
 * auto-generate column and sole primary key. The constructor reads equipmentTable.equipmentID, so
 * the equipment table object has to exist before this one.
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
 * Schema of the "bacview_file" table of a library database. Column names are snake case of the field names.
 */
public class BACViewFileTable {
    public TableSchema tableSchema;

    public LongColumn bacviewFileID;
    public LongColumn equipmentID;
    public StringColumn fileName;
    public BlobColumn data;
    public StringColumn identifier;
    public ForeignKey equipmentForeignKey;

    BACViewFileTable(DatabaseSchema schema, EquipmentTable equipmentTable) {
        tableSchema = schema.addTable("bacview_file");
        bacviewFileID = tableSchema.addLongColumn("bacview_file_id");
        equipmentID = tableSchema.addLongColumn("equipment_id");
        fileName = tableSchema.addStringColumn("file_name", 255);
        data = tableSchema.addBlobColumn("data");
        identifier = tableSchema.addStringColumn("identifier", 32);
        // The key name follows the fk_<table>_<column> pattern used by every table here, so
        // renaming a column means renaming this string too.
        equipmentForeignKey = tableSchema.addForeignKey("fk_bacview_file_equipment_id", new Column[]{equipmentID}).references(new Column[]{equipmentTable.equipmentID});
        tableSchema.setAutoGenerate(bacviewFileID);
        tableSchema.setPrimaryKey(new Column[]{bacviewFileID});
    }

    public String getName() {
        return tableSchema.getName();
    }

    public SQLType[] allColumns() {
        // Returns a fresh five-element array in add order: bacview_file_id, equipment_id,
        // file_name, data, identifier. The foreign key is not included.
        return new SQLType[] {bacviewFileID, equipmentID, fileName, data, identifier};
    }
}
