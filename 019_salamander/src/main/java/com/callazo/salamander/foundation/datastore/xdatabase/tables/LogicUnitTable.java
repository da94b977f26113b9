package com.callazo.salamander.foundation.datastore.xdatabase.tables;

import com.callazo.green.addonsupport.xdatabase.DatabaseSchema;
import com.callazo.green.addonsupport.xdatabase.ForeignKey;
import com.callazo.green.addonsupport.xdatabase.TableSchema;
import com.callazo.green.addonsupport.xdatabase.column.LongColumn;
import com.callazo.green.addonsupport.xdatabase.column.StringColumn;
import com.callazo.green.addonsupport.xdatabase.dsl.Column;
import com.callazo.green.addonsupport.xdatabase.type.SQLType;

/**
 * Schema of the "logic_unit" table of a library database. Column names are snake case of the field names.
 */
public class LogicUnitTable {
    public TableSchema tableSchema;

    public LongColumn logicUnitID;
    public LongColumn iceID;
    public StringColumn expression;
    public StringColumn conversionMethod;
    public ForeignKey iceForeignKey;

    LogicUnitTable(DatabaseSchema schema, ICETable iceTable) {
        tableSchema = schema.addTable("logic_unit");
        logicUnitID = tableSchema.addLongColumn("logic_unit_id");
        iceID = tableSchema.addLongColumn("ice_id");
        expression = tableSchema.addStringColumn("expression", 0);
        conversionMethod = tableSchema.addStringColumn("conversion_method", 64);
        // Reads iceTable.iceID, so a null iceTable throws a NullPointerException here.
        iceForeignKey = tableSchema.addForeignKey("fk_logic_unit_ice_id", new Column[]{iceID}).references(new Column[]{iceTable.iceID});
        tableSchema.setAutoGenerate(logicUnitID);
        tableSchema.setPrimaryKey(new Column[]{logicUnitID});
    }

    public String getName() {
        return tableSchema.getName();
    }

    public SQLType[] allColumns() {
        // Returns a new array on each call, with the columns in the order they were added.
        return new SQLType[] {logicUnitID, iceID, expression, conversionMethod};
    }
}
