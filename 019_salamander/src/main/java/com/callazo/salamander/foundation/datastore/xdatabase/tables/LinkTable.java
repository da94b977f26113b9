package com.callazo.salamander.foundation.datastore.xdatabase.tables;

import com.callazo.green.addonsupport.xdatabase.DatabaseSchema;
import com.callazo.green.addonsupport.xdatabase.TableSchema;
import com.callazo.green.addonsupport.xdatabase.column.LongColumn;
import com.callazo.green.addonsupport.xdatabase.column.StringColumn;
import com.callazo.green.addonsupport.xdatabase.dsl.Column;
import com.callazo.green.addonsupport.xdatabase.type.SQLType;

/**
 * Schema of the "link" table of a library database. Column names are snake case of the field names.
 */
public class LinkTable {
    public TableSchema tableSchema;

    public LongColumn linkID;
    public LongColumn linkFromIceID;
    public LongColumn linkToIceID;
    public StringColumn type;

    /**
     * Package-private, so only code in this package builds it. No foreign key is declared here, so
     * link_from_ice_id and link_to_ice_id stay plain long columns.
     */
    LinkTable(DatabaseSchema schema, ICETable iceTable) {
        tableSchema = schema.addTable("link");
        linkID = tableSchema.addLongColumn("link_id");
        linkFromIceID = tableSchema.addLongColumn("link_from_ice_id");
        linkToIceID = tableSchema.addLongColumn("link_to_ice_id");
        type = tableSchema.addStringColumn("type", 32);
        tableSchema.setAutoGenerate(linkID);
        tableSchema.setPrimaryKey(new Column[]{linkID});
    }

    public String getName() {
        return tableSchema.getName();
    }

    public SQLType[] allColumns() {
        // Returns a new array on each call, in the order the columns were added.
        return new SQLType[] {linkID, linkFromIceID, linkToIceID, type};
    }
}
