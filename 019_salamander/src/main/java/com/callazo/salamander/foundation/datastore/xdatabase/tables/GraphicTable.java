/*
 * Builds graphic, which holds blob data with a symbol name, a large_size flag and an identifier of
 * size 32. It is linked through three foreign keys to equipment, ice and option. The constructor
 * reads the id field of all three passed tables, so they must be constructed first. graphic_id is
 * the auto-generate column and sole primary key.
 */
package com.callazo.salamander.foundation.datastore.xdatabase.tables;

import com.callazo.green.addonsupport.xdatabase.DatabaseSchema;
import com.callazo.green.addonsupport.xdatabase.ForeignKey;
import com.callazo.green.addonsupport.xdatabase.TableSchema;
import com.callazo.green.addonsupport.xdatabase.column.BlobColumn;
import com.callazo.green.addonsupport.xdatabase.column.BoolColumn;
import com.callazo.green.addonsupport.xdatabase.column.LongColumn;
import com.callazo.green.addonsupport.xdatabase.column.StringColumn;
import com.callazo.green.addonsupport.xdatabase.dsl.Column;
import com.callazo.green.addonsupport.xdatabase.type.SQLType;

/**
 * Schema of the "graphic" table of a library database. Column names are snake case of the field names.
 */
public class GraphicTable {
    public TableSchema tableSchema;

    public LongColumn graphicID;
    public LongColumn equipmentID;
    public LongColumn iceID;
    public LongColumn optionID;
    public StringColumn symbolName;
    public BlobColumn data;
    public BoolColumn largeSize;
    public StringColumn identifier;
    public ForeignKey equipmentForeignKey;
    public ForeignKey iceForeignKey;
    public ForeignKey optionForeignKey;

    GraphicTable(DatabaseSchema schema, EquipmentTable equipmentTable, ICETable iceTable, OptionTable optionTable) {
        tableSchema = schema.addTable("graphic");
        graphicID = tableSchema.addLongColumn("graphic_id");
        equipmentID = tableSchema.addLongColumn("equipment_id");
        iceID = tableSchema.addLongColumn("ice_id");
        optionID = tableSchema.addLongColumn("option_id");
        symbolName = tableSchema.addStringColumn("symbol_name", 255);
        data = tableSchema.addBlobColumn("data");
        largeSize = tableSchema.addBoolColumn("large_size");
        identifier = tableSchema.addStringColumn("identifier", 32);
        // Three single-column keys named fk_graphic_<column>. They are added after the columns
        // because their arrays use the fields assigned above.
        equipmentForeignKey = tableSchema.addForeignKey("fk_graphic_equipment_id", new Column[]{equipmentID}).references(new Column[]{equipmentTable.equipmentID});
        iceForeignKey = tableSchema.addForeignKey("fk_graphic_ice_id", new Column[]{iceID}).references(new Column[]{iceTable.iceID});
        optionForeignKey = tableSchema.addForeignKey("fk_graphic_option_id", new Column[]{optionID}).references(new Column[]{optionTable.optionID});
        tableSchema.setAutoGenerate(graphicID);
        tableSchema.setPrimaryKey(new Column[]{graphicID});
    }

    public String getName() {
        return tableSchema.getName();
    }

    public SQLType[] allColumns() {
        // Eight entries in add order, with data at index 5. The foreign key fields are not part of
        // this array.
        return new SQLType[] {graphicID, equipmentID, iceID, optionID, symbolName, data, largeSize, identifier};
    }
}
