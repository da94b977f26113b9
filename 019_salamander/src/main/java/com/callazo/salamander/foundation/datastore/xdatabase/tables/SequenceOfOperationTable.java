package com.callazo.salamander.foundation.datastore.xdatabase.tables;

import com.callazo.green.addonsupport.xdatabase.DatabaseSchema;
import com.callazo.green.addonsupport.xdatabase.ForeignKey;
import com.callazo.green.addonsupport.xdatabase.TableSchema;
import com.callazo.green.addonsupport.xdatabase.column.LongColumn;
import com.callazo.green.addonsupport.xdatabase.column.StringColumn;
import com.callazo.green.addonsupport.xdatabase.dsl.Column;
import com.callazo.green.addonsupport.xdatabase.type.SQLType;

/**
 * Schema of the "sequence_of_operation" table of a library database. Column names are snake case of the field names.
 */
public class SequenceOfOperationTable {
    public TableSchema tableSchema;

    public LongColumn sequenceOfOperationID;
    public LongColumn iceID;
    public LongColumn optionID;
    public LongColumn resourceID;
    public StringColumn type;
    public StringColumn identifier;
    public ForeignKey iceForeignKey;
    public ForeignKey optionForeignKey;

    /**
     * The ICETable and OptionTable must be built first. No ResourceTable is passed in, so
     * resource_id gets no foreign key here and stays a plain long column.
     */
    SequenceOfOperationTable(DatabaseSchema schema, ICETable iceTable, OptionTable optionTable) {
        tableSchema = schema.addTable("sequence_of_operation");
        sequenceOfOperationID = tableSchema.addLongColumn("sequence_of_operation_id");
        iceID = tableSchema.addLongColumn("ice_id");
        optionID = tableSchema.addLongColumn("option_id");
        resourceID = tableSchema.addLongColumn("resource_id");
        type = tableSchema.addStringColumn("type", 32);
        identifier = tableSchema.addStringColumn("identifier", 32);
        iceForeignKey = tableSchema.addForeignKey("fk_sequence_of_operation_ice_id", new Column[]{iceID}).references(new Column[]{iceTable.iceID});
        optionForeignKey = tableSchema.addForeignKey("fk_sequence_of_operation_option_id", new Column[]{optionID}).references(new Column[]{optionTable.optionID});
        tableSchema.setAutoGenerate(sequenceOfOperationID);
        tableSchema.setPrimaryKey(new Column[]{sequenceOfOperationID});
    }

    public String getName() {
        return tableSchema.getName();
    }

    public SQLType[] allColumns() {
        // Returns a fresh array of the six columns in the order they were added.
        return new SQLType[] {sequenceOfOperationID, iceID, optionID, resourceID, type, identifier};
    }
}
