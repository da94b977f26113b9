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
 * Schema of the "point" table of a library database. Column names are snake case of the field names.
 */
public class PointTable {
    public TableSchema tableSchema;

    public LongColumn pointID;
    public LongColumn pointListID;
    public LongColumn resourceID;
    public StringColumn type;
    public BoolColumn isTrend;
    public BoolColumn isAlarm;
    public BoolColumn showOnGraphic;
    public LongColumn sortOrder;
    public ForeignKey pointListForeignKey;
    public ForeignKey resourceForeignKey;

    /**
     * A null pointListTable or resourceTable throws a NullPointerException at the foreign key
     * lines.
     */
    PointTable(DatabaseSchema schema, PointListTable pointListTable, ResourceTable resourceTable) {
        tableSchema = schema.addTable("point");
        pointID = tableSchema.addLongColumn("point_id");
        pointListID = tableSchema.addLongColumn("point_list_id");
        resourceID = tableSchema.addLongColumn("resource_id");
        type = tableSchema.addStringColumn("type", 8);
        isTrend = tableSchema.addBoolColumn("is_trend");
        isAlarm = tableSchema.addBoolColumn("is_alarm");
        showOnGraphic = tableSchema.addBoolColumn("show_on_graphic");
        sortOrder = tableSchema.addLongColumn("sort_order");
        pointListForeignKey = tableSchema.addForeignKey("fk_point_point_list_id", new Column[]{pointListID}).references(new Column[]{pointListTable.pointListID});
        resourceForeignKey = tableSchema.addForeignKey("fk_point_resource_id", new Column[]{resourceID}).references(new Column[]{resourceTable.resourceID});
        tableSchema.setAutoGenerate(pointID);
        tableSchema.setPrimaryKey(new Column[]{pointID});
    }

    public String getName() {
        return tableSchema.getName();
    }

    public SQLType[] allColumns() {
        // Returns a fresh array of the eight columns in the order they were added, with the
        // foreign keys excluded.
        return new SQLType[] {pointID, pointListID, resourceID, type, isTrend, isAlarm, showOnGraphic, sortOrder};
    }
}
