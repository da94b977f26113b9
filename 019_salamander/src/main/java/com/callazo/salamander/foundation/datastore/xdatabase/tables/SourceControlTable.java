/*
 * Describes the "source_control" table. Each row records a file with its name, type, source id,
 * user name, user comment, a long timestamp and the file contents as a blob, under a parent id and
 * a parent name. No foreign keys are declared and no other table is needed, so parent_id is a
 * plain long column. The table can also be built in any order relative to the others.
 * source_control_id is set to auto-generate and is the primary key.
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
 * Schema of the "source_control" table of a library database. Column names are snake case of the field names.
 */
public class SourceControlTable {
    public TableSchema tableSchema;

    public LongColumn sourceControlID;
    public LongColumn parentID;
    public StringColumn parentName;
    public StringColumn userName;
    public LongColumn timestamp;
    public StringColumn fileName;
    public StringColumn type;
    public StringColumn sourceID;
    public StringColumn userComment;
    public BlobColumn data;

    /**
     * Registers the table, then adds the ten columns in the order allColumns returns them.
     * Auto-generation and the primary key are set last.
     */
    SourceControlTable(DatabaseSchema schema) {
        tableSchema = schema.addTable("source_control");
        sourceControlID = tableSchema.addLongColumn("source_control_id");
        parentID = tableSchema.addLongColumn("parent_id");
        parentName = tableSchema.addStringColumn("parent_name", 255);
        userName = tableSchema.addStringColumn("user_name", 255);
        timestamp = tableSchema.addLongColumn("timestamp");
        fileName = tableSchema.addStringColumn("file_name", 255);
        type = tableSchema.addStringColumn("type", 32);
        sourceID = tableSchema.addStringColumn("source_id", 255);
        userComment = tableSchema.addStringColumn("user_comment", 0);
        data = tableSchema.addBlobColumn("data");
        tableSchema.setAutoGenerate(sourceControlID);
        tableSchema.setPrimaryKey(new Column[]{sourceControlID});
    }

    public String getName() {
        return tableSchema.getName();
    }

    public SQLType[] allColumns() {
        // Returns a new array of all ten columns, in the order they were added in the constructor.
        return new SQLType[] {sourceControlID, parentID, parentName, userName, timestamp, fileName, type, sourceID, userComment, data};
    }
}
