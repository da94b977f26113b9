/*
 * Builds driver, a table with no foreign keys that holds an auto-generate driver_id primary key, a
 * name string and a blob data column. DriverUsageTable reads driverID from an instance of this
 * class, so this table must be built before it.
 */
package com.callazo.salamander.foundation.datastore.xdatabase.tables;

import com.callazo.green.addonsupport.xdatabase.DatabaseSchema;
import com.callazo.green.addonsupport.xdatabase.TableSchema;
import com.callazo.green.addonsupport.xdatabase.column.BlobColumn;
import com.callazo.green.addonsupport.xdatabase.column.LongColumn;
import com.callazo.green.addonsupport.xdatabase.column.StringColumn;
import com.callazo.green.addonsupport.xdatabase.dsl.Column;
import com.callazo.green.addonsupport.xdatabase.type.SQLType;

/**
 * Schema of the "driver" table of a library database. Column names are snake case of the field names.
 */
public class DriverTable {
    public TableSchema tableSchema;

    public LongColumn driverID;
    public StringColumn name;
    public BlobColumn data;

    DriverTable(DatabaseSchema schema) {
        tableSchema = schema.addTable("driver");
        driverID = tableSchema.addLongColumn("driver_id");
        name = tableSchema.addStringColumn("name", 255);
        data = tableSchema.addBlobColumn("data");
        tableSchema.setAutoGenerate(driverID);
        // These calls follow the column creation because they take the driverID field, which is
        // null before the line that assigns it.
        tableSchema.setPrimaryKey(new Column[]{driverID});
    }

    public String getName() {
        return tableSchema.getName();
    }

    public SQLType[] allColumns() {
        // Three entries in add order: driver_id, name, data.
        return new SQLType[] {driverID, name, data};
    }
}
