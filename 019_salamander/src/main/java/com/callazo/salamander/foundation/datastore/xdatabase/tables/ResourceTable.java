package com.callazo.salamander.foundation.datastore.xdatabase.tables;

import com.callazo.green.addonsupport.xdatabase.DatabaseSchema;
import com.callazo.green.addonsupport.xdatabase.TableSchema;
import com.callazo.green.addonsupport.xdatabase.column.BlobColumn;
import com.callazo.green.addonsupport.xdatabase.column.LongColumn;
import com.callazo.green.addonsupport.xdatabase.column.StringColumn;
import com.callazo.green.addonsupport.xdatabase.dsl.Column;
import com.callazo.green.addonsupport.xdatabase.type.SQLType;

/**
 * Schema of the "resource" table of a library database. Column names are snake case of the field names.
 */
public class ResourceTable {
    public TableSchema tableSchema;

    public LongColumn resourceID;
    public StringColumn string;
    public BlobColumn data;

    ResourceTable(DatabaseSchema schema) {
        tableSchema = schema.addTable("resource");
        resourceID = tableSchema.addLongColumn("resource_id");
        string = tableSchema.addStringColumn("string", 0);
        data = tableSchema.addBlobColumn("data");
        tableSchema.setAutoGenerate(resourceID);
        tableSchema.setPrimaryKey(new Column[]{resourceID});
    }

    public String getName() {
        return tableSchema.getName();
    }

    public SQLType[] allColumns() {
        // Returns a new array of the three columns in the order they were added.
        return new SQLType[] {resourceID, string, data};
    }
}
