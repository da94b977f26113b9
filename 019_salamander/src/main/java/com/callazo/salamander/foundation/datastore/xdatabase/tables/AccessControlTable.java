package com.callazo.salamander.foundation.datastore.xdatabase.tables;

import com.callazo.green.addonsupport.xdatabase.DatabaseSchema;
import com.callazo.green.addonsupport.xdatabase.TableSchema;
import com.callazo.green.addonsupport.xdatabase.column.LongColumn;
import com.callazo.green.addonsupport.xdatabase.column.StringColumn;
import com.callazo.green.addonsupport.xdatabase.dsl.Column;
import com.callazo.green.addonsupport.xdatabase.type.SQLType;

/**
 * Schema of the "access_control" table of a library database. Column names are snake case of the field names.
 */
public class AccessControlTable {
    public TableSchema tableSchema;

    public LongColumn accessControlID;
    public StringColumn userName;
    public StringColumn password;
    public StringColumn accessLevel;

    /**
     * Package-private, so only the tables package builds it. The key settings come after the
     * columns they name have been added.
     */
    AccessControlTable(DatabaseSchema schema) {
        tableSchema = schema.addTable("access_control");
        accessControlID = tableSchema.addLongColumn("access_control_id");
        userName = tableSchema.addStringColumn("user_name", 255);
        password = tableSchema.addStringColumn("password", 0);
        accessLevel = tableSchema.addStringColumn("access_level", 32);
        tableSchema.setAutoGenerate(accessControlID);
        tableSchema.setPrimaryKey(new Column[]{accessControlID});
    }

    public String getName() {
        return tableSchema.getName();
    }

    /**
     * All columns in the order they were added, for selecting whole rows.
     */
    public SQLType[] allColumns() {
        return new SQLType[] {accessControlID, userName, password, accessLevel};
    }
}
