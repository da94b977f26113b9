package com.callazo.salamander.foundation.datastore.xdatabase.tables;

import com.callazo.green.addonsupport.xdatabase.DatabaseSchema;
import com.callazo.green.addonsupport.xdatabase.TableSchema;
import com.callazo.green.addonsupport.xdatabase.column.BlobColumn;
import com.callazo.green.addonsupport.xdatabase.column.LongColumn;
import com.callazo.green.addonsupport.xdatabase.column.StringColumn;
import com.callazo.green.addonsupport.xdatabase.dsl.Column;
import com.callazo.green.addonsupport.xdatabase.type.SQLType;

/**
 * Schema of the "template" table of a library database. Column names are snake case of the field names.
 */
public class TemplateTable {
    public TableSchema tableSchema;

    public LongColumn templateID;
    public StringColumn referenceName;
    public StringColumn type;
    public BlobColumn data;

    TemplateTable(DatabaseSchema schema) {
        tableSchema = schema.addTable("template");
        templateID = tableSchema.addLongColumn("template_id");
        referenceName = tableSchema.addStringColumn("reference_name", 255);
        type = tableSchema.addStringColumn("type", 32);
        data = tableSchema.addBlobColumn("data");
        tableSchema.setAutoGenerate(templateID);
        tableSchema.setPrimaryKey(new Column[]{templateID});
    }

    public String getName() {
        return tableSchema.getName();
    }

    public SQLType[] allColumns() {
        // The order matches the order the columns were added: key, reference name, type, data.
        return new SQLType[] {templateID, referenceName, type, data};
    }
}
