/*
 * Builds ccn_properties, a standalone table with no foreign keys: ten columns, eight of them
 * strings, with ccn_properties_id as the auto-generate column and sole primary key. Because the
 * constructor needs only the DatabaseSchema, it has no build-order dependency on the other table
 * classes. sal_table and sal_id carry no declared key, so nothing in this schema ties their values
 * to another table.
 */
package com.callazo.salamander.foundation.datastore.xdatabase.tables;

import com.callazo.green.addonsupport.xdatabase.DatabaseSchema;
import com.callazo.green.addonsupport.xdatabase.TableSchema;
import com.callazo.green.addonsupport.xdatabase.column.LongColumn;
import com.callazo.green.addonsupport.xdatabase.column.StringColumn;
import com.callazo.green.addonsupport.xdatabase.dsl.Column;
import com.callazo.green.addonsupport.xdatabase.type.SQLType;

/**
 * Schema of the "ccn_properties" table of a library database. Column names are snake case of the field names.
 */
public class CCNPropertiesTable {
    public TableSchema tableSchema;

    public LongColumn ccnPropertiesID;
    public StringColumn salTable;
    public LongColumn salID;
    public StringColumn tableType;
    public StringColumn tableName;
    public StringColumn pointName;
    public StringColumn data;
    public StringColumn picType;
    public StringColumn hashCode;
    public StringColumn model;

    CCNPropertiesTable(DatabaseSchema schema) {
        tableSchema = schema.addTable("ccn_properties");
        ccnPropertiesID = tableSchema.addLongColumn("ccn_properties_id");
        salTable = tableSchema.addStringColumn("sal_table", 255);
        salID = tableSchema.addLongColumn("sal_id");
        tableType = tableSchema.addStringColumn("table_type", 255);
        tableName = tableSchema.addStringColumn("table_name", 255);
        pointName = tableSchema.addStringColumn("point_name", 255);
        // data is the only string column here given 0 as its size argument; every other string
        // column in this table passes 255.
        data = tableSchema.addStringColumn("data", 0);
        picType = tableSchema.addStringColumn("pic_type", 255);
        // hash_code is a stored string column held in a field; it does not override or relate to
        // Java's hashCode method despite the field name.
        hashCode = tableSchema.addStringColumn("hash_code", 255);
        model = tableSchema.addStringColumn("model", 255);
        tableSchema.setAutoGenerate(ccnPropertiesID);
        tableSchema.setPrimaryKey(new Column[]{ccnPropertiesID});
    }

    public String getName() {
        return tableSchema.getName();
    }

    public SQLType[] allColumns() {
        // Ten entries in add order, with ccn_properties_id first and model last.
        return new SQLType[] {ccnPropertiesID, salTable, salID, tableType, tableName, pointName, data, picType, hashCode, model};
    }
}
