package com.callazo.salamander.foundation.datastore.xdatabase.tables;

import com.callazo.green.addonsupport.xdatabase.DatabaseSchema;
import com.callazo.green.addonsupport.xdatabase.ForeignKey;
import com.callazo.green.addonsupport.xdatabase.TableSchema;
import com.callazo.green.addonsupport.xdatabase.column.LongColumn;
import com.callazo.green.addonsupport.xdatabase.column.StringColumn;
import com.callazo.green.addonsupport.xdatabase.dsl.Column;
import com.callazo.green.addonsupport.xdatabase.type.SQLType;

/**
 * Schema of the "point_list" table of a library database. Column names are snake case of the field names.
 */
public class PointListTable {
    public TableSchema tableSchema;

    public LongColumn pointListID;
    public LongColumn iceID;
    public LongColumn optionID;
    public StringColumn identifier;
    public ForeignKey iceForeignKey;
    public ForeignKey optionForeignKey;

    /**
     * Both tables must be built first. OptionTable itself needs the ICETable and a ResourceTable,
     * so those come earlier still.
     */
    PointListTable(DatabaseSchema schema, ICETable iceTable, OptionTable optionTable) {
        tableSchema = schema.addTable("point_list");
        pointListID = tableSchema.addLongColumn("point_list_id");
        iceID = tableSchema.addLongColumn("ice_id");
        optionID = tableSchema.addLongColumn("option_id");
        identifier = tableSchema.addStringColumn("identifier", 32);
        iceForeignKey = tableSchema.addForeignKey("fk_point_list_ice_id", new Column[]{iceID}).references(new Column[]{iceTable.iceID});
        optionForeignKey = tableSchema.addForeignKey("fk_point_list_option_id", new Column[]{optionID}).references(new Column[]{optionTable.optionID});
        tableSchema.setAutoGenerate(pointListID);
        tableSchema.setPrimaryKey(new Column[]{pointListID});
    }

    public String getName() {
        return tableSchema.getName();
    }

    public SQLType[] allColumns() {
        // Returns a new array of the four columns in the order they were added.
        return new SQLType[] {pointListID, iceID, optionID, identifier};
    }
}
