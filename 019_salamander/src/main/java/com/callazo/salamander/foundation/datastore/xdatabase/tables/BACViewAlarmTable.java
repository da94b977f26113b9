/*
 * Builds the bacview_alarm table on a shared DatabaseSchema: seven columns, one foreign key from
 * resource_id to the resource table's id column, and bacview_alarm_id passed to setAutoGenerate
 * and as the only column to setPrimaryKey. Query code names columns through the public fields, and
 * allColumns returns them all at once. The constructor reads resourceTable.resourceID, so the
 * resource table object must be built first; a null argument throws a NullPointerException.
 */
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
 * Schema of the "bacview_alarm" table of a library database. Column names are snake case of the field names.
 */
public class BACViewAlarmTable {
    public TableSchema tableSchema;

    public LongColumn bacviewAlarmID;
    public StringColumn alarmId;
    public LongColumn iceID;
    public LongColumn optionID;
    public LongColumn resourceID;
    public BoolColumn horn;
    public StringColumn identifier;
    public ForeignKey resourceForeignKey;

    BACViewAlarmTable(DatabaseSchema schema, ResourceTable resourceTable) {
        tableSchema = schema.addTable("bacview_alarm");
        bacviewAlarmID = tableSchema.addLongColumn("bacview_alarm_id");
        alarmId = tableSchema.addStringColumn("alarm_id", 255);
        iceID = tableSchema.addLongColumn("ice_id");
        optionID = tableSchema.addLongColumn("option_id");
        resourceID = tableSchema.addLongColumn("resource_id");
        horn = tableSchema.addBoolColumn("horn");
        identifier = tableSchema.addStringColumn("identifier", 32);
        // Only resource_id gets a foreign key; ice_id and option_id are plain long columns in this
        // table.
        resourceForeignKey = tableSchema.addForeignKey("fk_bacview_alarm_resource_id", new Column[]{resourceID}).references(new Column[]{resourceTable.resourceID});
        tableSchema.setAutoGenerate(bacviewAlarmID);
        tableSchema.setPrimaryKey(new Column[]{bacviewAlarmID});
    }

    public String getName() {
        return tableSchema.getName();
    }

    public SQLType[] allColumns() {
        // Builds a new array on each call, in the order the columns were added: bacview_alarm_id
        // at index 0, identifier at index 6. The foreign key is not a column and is left out.
        return new SQLType[] {bacviewAlarmID, alarmId, iceID, optionID, resourceID, horn, identifier};
    }
}
