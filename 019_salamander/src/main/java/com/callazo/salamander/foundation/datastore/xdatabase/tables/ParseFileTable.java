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
 * Schema of the "parse_file" table of a library database. Column names are snake case of the field names.
 */
public class ParseFileTable {
    public TableSchema tableSchema;

    public LongColumn parseFileID;
    public LongColumn equipmentID;
    public StringColumn name;
    public StringColumn identifier;
    public BlobColumn data;
    public ForeignKey equipmentForeignKey;

    ParseFileTable(DatabaseSchema schema, EquipmentTable equipmentTable) {
        tableSchema = schema.addTable("parse_file");
        parseFileID = tableSchema.addLongColumn("parse_file_id");
        equipmentID = tableSchema.addLongColumn("equipment_id");
        name = tableSchema.addStringColumn("name", 255);
        identifier = tableSchema.addStringColumn("identifier", 32);
        data = tableSchema.addBlobColumn("data");
        // equipmentTable must be non-null and already constructed, since its equipmentID handle is
        // read here.
        equipmentForeignKey = tableSchema.addForeignKey("fk_parse_file_equipment_id", new Column[]{equipmentID}).references(new Column[]{equipmentTable.equipmentID});
        tableSchema.setAutoGenerate(parseFileID);
        tableSchema.setPrimaryKey(new Column[]{parseFileID});
    }

    public String getName() {
        return tableSchema.getName();
    }

    public SQLType[] allColumns() {
        // Returns a new array on each call, listing the columns in the order they were added.
        return new SQLType[] {parseFileID, equipmentID, name, identifier, data};
    }
}
