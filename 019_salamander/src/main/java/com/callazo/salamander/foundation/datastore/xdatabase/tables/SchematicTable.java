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
 * Schema of the "schematic" table of a library database. Column names are snake case of the field names.
 */
public class SchematicTable {
    public TableSchema tableSchema;

    public LongColumn schematicID;
    public LongColumn equipmentID;
    public StringColumn type;
    public BlobColumn data;
    public StringColumn identifier;
    public StringColumn fileName;
    public ForeignKey equipmentForeignKey;

    /**
     * The EquipmentTable must already be built; a null one throws a NullPointerException when its
     * equipmentID is read.
     */
    SchematicTable(DatabaseSchema schema, EquipmentTable equipmentTable) {
        tableSchema = schema.addTable("schematic");
        schematicID = tableSchema.addLongColumn("schematic_id");
        equipmentID = tableSchema.addLongColumn("equipment_id");
        type = tableSchema.addStringColumn("type", 32);
        data = tableSchema.addBlobColumn("data");
        identifier = tableSchema.addStringColumn("identifier", 32);
        fileName = tableSchema.addStringColumn("file_name", 255);
        equipmentForeignKey = tableSchema.addForeignKey("fk_schematic_equipment_id", new Column[]{equipmentID}).references(new Column[]{equipmentTable.equipmentID});
        tableSchema.setAutoGenerate(schematicID);
        tableSchema.setPrimaryKey(new Column[]{schematicID});
    }

    public String getName() {
        return tableSchema.getName();
    }

    public SQLType[] allColumns() {
        // Returns a fresh array of the six columns in the order they were added. data sits before
        // identifier and fileName, as it does in the constructor.
        return new SQLType[] {schematicID, equipmentID, type, data, identifier, fileName};
    }
}
