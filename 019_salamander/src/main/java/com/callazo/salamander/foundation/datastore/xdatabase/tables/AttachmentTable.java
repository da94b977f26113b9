/*
 * Registers the attachment table in a DatabaseSchema and keeps its columns in public fields for
 * queries. Each attachment row belongs to an equipment through a foreign key from equipment_id to
 * the equipment table's key column. The EquipmentTable must be built first, because the
 * constructor reads its equipmentID column.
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
 * Schema of the "attachment" table of a library database. Column names are snake case of the field names.
 */
public class AttachmentTable {
    public TableSchema tableSchema;

    public LongColumn attachmentID;
    public LongColumn equipmentID;
    public StringColumn name;
    public StringColumn description;
    public BlobColumn data;
    public StringColumn identifier;
    public StringColumn fileName;
    public ForeignKey equipmentForeignKey;

    AttachmentTable(DatabaseSchema schema, EquipmentTable equipmentTable) {
        tableSchema = schema.addTable("attachment");
        attachmentID = tableSchema.addLongColumn("attachment_id");
        equipmentID = tableSchema.addLongColumn("equipment_id");
        name = tableSchema.addStringColumn("name", 255);
        description = tableSchema.addStringColumn("description", 0);
        data = tableSchema.addBlobColumn("data");
        identifier = tableSchema.addStringColumn("identifier", 32);
        fileName = tableSchema.addStringColumn("file_name", 255);
        // The foreign key is built from column arrays and kept in its own field; it is not part of
        // allColumns.
        equipmentForeignKey = tableSchema.addForeignKey("fk_attachment_equipment_id", new Column[]{equipmentID}).references(new Column[]{equipmentTable.equipmentID});
        tableSchema.setAutoGenerate(attachmentID);
        tableSchema.setPrimaryKey(new Column[]{attachmentID});
    }

    public String getName() {
        return tableSchema.getName();
    }

    public SQLType[] allColumns() {
        // The seven columns in the order they were added. data is the blob column, so selecting
        // all columns also reads the binary content.
        return new SQLType[] {attachmentID, equipmentID, name, description, data, identifier, fileName};
    }
}
