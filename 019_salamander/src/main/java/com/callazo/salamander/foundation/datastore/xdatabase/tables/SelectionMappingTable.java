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
 * Schema of the "selection_mapping" table of a library database. Column names are snake case of the field names.
 */
public class SelectionMappingTable {
    public TableSchema tableSchema;

    public LongColumn selectionMappingID;
    public LongColumn equipmentID;
    public StringColumn fileName;
    public BlobColumn data;
    public ForeignKey equipmentForeignKey;

    /**
     * A null equipmentTable throws a NullPointerException at the foreign key line, so the
     * EquipmentTable must be built first.
     */
    SelectionMappingTable(DatabaseSchema schema, EquipmentTable equipmentTable) {
        tableSchema = schema.addTable("selection_mapping");
        selectionMappingID = tableSchema.addLongColumn("selection_mapping_id");
        equipmentID = tableSchema.addLongColumn("equipment_id");
        fileName = tableSchema.addStringColumn("file_name", 255);
        data = tableSchema.addBlobColumn("data");
        equipmentForeignKey = tableSchema.addForeignKey("fk_selection_mapping_equipment_id", new Column[]{equipmentID}).references(new Column[]{equipmentTable.equipmentID});
        tableSchema.setAutoGenerate(selectionMappingID);
        tableSchema.setPrimaryKey(new Column[]{selectionMappingID});
    }

    public String getName() {
        return tableSchema.getName();
    }

    public SQLType[] allColumns() {
        // Returns a new array of the four columns in the order they were added, without the
        // foreign key.
        return new SQLType[] {selectionMappingID, equipmentID, fileName, data};
    }
}
