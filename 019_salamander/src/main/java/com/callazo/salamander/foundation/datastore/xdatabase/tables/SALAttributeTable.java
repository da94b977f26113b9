package com.callazo.salamander.foundation.datastore.xdatabase.tables;

import com.callazo.green.addonsupport.xdatabase.DatabaseSchema;
import com.callazo.green.addonsupport.xdatabase.TableSchema;
import com.callazo.green.addonsupport.xdatabase.column.BoolColumn;
import com.callazo.green.addonsupport.xdatabase.column.LongColumn;
import com.callazo.green.addonsupport.xdatabase.column.StringColumn;
import com.callazo.green.addonsupport.xdatabase.dsl.Column;
import com.callazo.green.addonsupport.xdatabase.type.SQLType;

/**
 * Schema of the "sal_attribute" table of a library database. Column names are snake case of the field names.
 */
public class SALAttributeTable {
    public TableSchema tableSchema;

    public LongColumn salAttributeID;
    public StringColumn name;
    public StringColumn value;
    public BoolColumn export;

    /**
     * Registers the table with the schema and adds the columns. It then sets the key column to
     * auto-generate and makes it the sole primary key column.
     */
    SALAttributeTable(DatabaseSchema schema) {
        tableSchema = schema.addTable("sal_attribute");
        salAttributeID = tableSchema.addLongColumn("sal_attribute_id");
        name = tableSchema.addStringColumn("name", 255);
        value = tableSchema.addStringColumn("value", 0);
        export = tableSchema.addBoolColumn("export");
        tableSchema.setAutoGenerate(salAttributeID);
        tableSchema.setPrimaryKey(new Column[]{salAttributeID});
    }

    public String getName() {
        return tableSchema.getName();
    }

    public SQLType[] allColumns() {
        // Returns a new array of the four columns in the order they were added.
        return new SQLType[] {salAttributeID, name, value, export};
    }
}
