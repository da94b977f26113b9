/*
 * Builds ice_help, a four-column table under an auto-generate ice_help_id primary key, in which
 * ice_id, option_id and resource_id each carry a foreign key. The constructor reads the id field
 * of the option, ice and resource table objects, so all three must exist first.
 */
package com.callazo.salamander.foundation.datastore.xdatabase.tables;

import com.callazo.green.addonsupport.xdatabase.DatabaseSchema;
import com.callazo.green.addonsupport.xdatabase.ForeignKey;
import com.callazo.green.addonsupport.xdatabase.TableSchema;
import com.callazo.green.addonsupport.xdatabase.column.LongColumn;
import com.callazo.green.addonsupport.xdatabase.dsl.Column;
import com.callazo.green.addonsupport.xdatabase.type.SQLType;

/**
 * Schema of the "ice_help" table of a library database. Column names are snake case of the field names.
 */
public class ICEHelpTable {
    public TableSchema tableSchema;

    public LongColumn iceHelpID;
    public LongColumn iceID;
    public LongColumn optionID;
    public LongColumn resourceID;
    public ForeignKey optionForeignKey;
    public ForeignKey iceForeignKey;
    public ForeignKey resourceForeignKey;

    ICEHelpTable(DatabaseSchema schema, OptionTable optionTable, ICETable iceTable, ResourceTable resourceTable) {
        tableSchema = schema.addTable("ice_help");
        iceHelpID = tableSchema.addLongColumn("ice_help_id");
        iceID = tableSchema.addLongColumn("ice_id");
        optionID = tableSchema.addLongColumn("option_id");
        resourceID = tableSchema.addLongColumn("resource_id");
        // The keys follow the constructor's argument order (option before ice), while the columns
        // were added ice before option, so key order and column order differ in this table.
        optionForeignKey = tableSchema.addForeignKey("fk_ice_help_option_id", new Column[]{optionID}).references(new Column[]{optionTable.optionID});
        iceForeignKey = tableSchema.addForeignKey("fk_ice_help_ice_id", new Column[]{iceID}).references(new Column[]{iceTable.iceID});
        resourceForeignKey = tableSchema.addForeignKey("fk_ice_help_resource_id", new Column[]{resourceID}).references(new Column[]{resourceTable.resourceID});
        tableSchema.setAutoGenerate(iceHelpID);
        tableSchema.setPrimaryKey(new Column[]{iceHelpID});
    }

    public String getName() {
        return tableSchema.getName();
    }

    public SQLType[] allColumns() {
        // Four entries in column order, with ice_id before option_id.
        return new SQLType[] {iceHelpID, iceID, optionID, resourceID};
    }
}
