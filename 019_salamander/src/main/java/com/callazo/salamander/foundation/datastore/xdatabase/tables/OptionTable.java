package com.callazo.salamander.foundation.datastore.xdatabase.tables;

import com.callazo.green.addonsupport.xdatabase.DatabaseSchema;
import com.callazo.green.addonsupport.xdatabase.ForeignKey;
import com.callazo.green.addonsupport.xdatabase.TableSchema;
import com.callazo.green.addonsupport.xdatabase.column.BoolColumn;
import com.callazo.green.addonsupport.xdatabase.column.LongColumn;
import com.callazo.green.addonsupport.xdatabase.column.StringColumn;
import com.callazo.green.addonsupport.xdatabase.dsl.Column;
import com.callazo.green.addonsupport.xdatabase.type.SQLType;

/**
 * Schema of the "ice_option" table of a library database. Column names are snake case of the field names.
 */
public class OptionTable {
    public TableSchema tableSchema;

    public LongColumn optionID;
    public LongColumn iceID;
    public StringColumn referenceName;
    public LongColumn resourceID;
    public BoolColumn isDefault;
    public LongColumn sortOrder;
    public BoolColumn publish;
    public BoolColumn breaksZNRules;
    public ForeignKey iceForeignKey;
    public ForeignKey resourceForeignKey;

    OptionTable(DatabaseSchema schema, ICETable iceTable, ResourceTable resourceTable) {
        tableSchema = schema.addTable("ice_option");
        optionID = tableSchema.addLongColumn("option_id");
        iceID = tableSchema.addLongColumn("ice_id");
        referenceName = tableSchema.addStringColumn("reference_name", 255);
        resourceID = tableSchema.addLongColumn("resource_id");
        isDefault = tableSchema.addBoolColumn("is_default");
        sortOrder = tableSchema.addLongColumn("sort_order");
        publish = tableSchema.addBoolColumn("publish");
        // The column is named "breaks_znrules", so SQL that names it must use that spelling.
        breaksZNRules = tableSchema.addBoolColumn("breaks_znrules");
        iceForeignKey = tableSchema.addForeignKey("fk_ice_option_ice_id", new Column[]{iceID}).references(new Column[]{iceTable.iceID});
        resourceForeignKey = tableSchema.addForeignKey("fk_ice_option_resource_id", new Column[]{resourceID}).references(new Column[]{resourceTable.resourceID});
        tableSchema.setAutoGenerate(optionID);
        tableSchema.setPrimaryKey(new Column[]{optionID});
    }

    public String getName() {
        return tableSchema.getName();
    }

    public SQLType[] allColumns() {
        // Returns a fresh array of the eight columns in the order they were added. The two foreign
        // keys are excluded.
        return new SQLType[] {optionID, iceID, referenceName, resourceID, isDefault, sortOrder, publish, breaksZNRules};
    }
}
