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
 * Schema of the "lon_mapping" table of a library database. Column names are snake case of the field names.
 */
public class LonMappingTable {
    public TableSchema tableSchema;

    public LongColumn lonMappingID;
    public LongColumn equipmentID;
    public StringColumn fileName;
    public BlobColumn data;
    public ForeignKey equipmentForeignKey;

    /**
     * The EquipmentTable must be built first, because its equipmentID handle is read for the
     * foreign key. A null argument throws a NullPointerException at that line.
     */
    LonMappingTable(DatabaseSchema schema, EquipmentTable equipmentTable) {
        tableSchema = schema.addTable("lon_mapping");
        lonMappingID = tableSchema.addLongColumn("lon_mapping_id");
        equipmentID = tableSchema.addLongColumn("equipment_id");
        fileName = tableSchema.addStringColumn("file_name", 255);
        data = tableSchema.addBlobColumn("data");
        equipmentForeignKey = tableSchema.addForeignKey("fk_lon_mapping_equipment_id", new Column[]{equipmentID}).references(new Column[]{equipmentTable.equipmentID});
        tableSchema.setAutoGenerate(lonMappingID);
        tableSchema.setPrimaryKey(new Column[]{lonMappingID});
    }

    public String getName() {
        return tableSchema.getName();
    }

    public SQLType[] allColumns() {
        // Returns a fresh array of the four columns in the order they were added. The foreign key
        // is not part of it.
        return new SQLType[] {lonMappingID, equipmentID, fileName, data};
    }
}
