package com.callazo.salamander.foundation.datastore.xdatabase.tables;

import com.callazo.green.addonsupport.xdatabase.DatabaseSchema;
import com.callazo.green.addonsupport.xdatabase.ForeignKey;
import com.callazo.green.addonsupport.xdatabase.TableSchema;
import com.callazo.green.addonsupport.xdatabase.column.LongColumn;
import com.callazo.green.addonsupport.xdatabase.column.StringColumn;
import com.callazo.green.addonsupport.xdatabase.dsl.Column;
import com.callazo.green.addonsupport.xdatabase.type.SQLType;

/**
 * Schema of the "program_spec" table of a library database. Column names are snake case of the field names.
 */
public class ProgramSpecTable {
    public TableSchema tableSchema;

    public LongColumn programSpecID;
    public LongColumn iceID;
    public LongColumn optionID;
    public LongColumn resourceID;
    public StringColumn identifier;
    public ForeignKey iceForeignKey;
    public ForeignKey optionForeignKey;

    /**
     * No ResourceTable is passed in, so resource_id is a plain long column with no foreign key
     * declared by this constructor. The ICETable and OptionTable must be built first, and a null
     * one throws a NullPointerException at its foreign key line.
     */
    ProgramSpecTable(DatabaseSchema schema, ICETable iceTable, OptionTable optionTable) {
        tableSchema = schema.addTable("program_spec");
        programSpecID = tableSchema.addLongColumn("program_spec_id");
        iceID = tableSchema.addLongColumn("ice_id");
        optionID = tableSchema.addLongColumn("option_id");
        resourceID = tableSchema.addLongColumn("resource_id");
        identifier = tableSchema.addStringColumn("identifier", 32);
        iceForeignKey = tableSchema.addForeignKey("fk_program_spec_ice_id", new Column[]{iceID}).references(new Column[]{iceTable.iceID});
        optionForeignKey = tableSchema.addForeignKey("fk_program_spec_option_id", new Column[]{optionID}).references(new Column[]{optionTable.optionID});
        tableSchema.setAutoGenerate(programSpecID);
        tableSchema.setPrimaryKey(new Column[]{programSpecID});
    }

    public String getName() {
        return tableSchema.getName();
    }

    public SQLType[] allColumns() {
        // Returns a new array of all five columns in the order they were added.
        return new SQLType[] {programSpecID, iceID, optionID, resourceID, identifier};
    }
}
