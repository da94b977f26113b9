/*
 * Builds bacview_text, the most linked of the bacview tables: seven columns and four foreign keys,
 * to equipment, bacview_screen, ice and option. The constructor reads the id field of each of
 * those four table objects directly, so all of them must be built first. resource_id is added as a
 * column but gets no foreign key here, unlike in bacview_alarm. bacview_text_id is the
 * auto-generate column and sole primary key.
 */
package com.callazo.salamander.foundation.datastore.xdatabase.tables;

import com.callazo.green.addonsupport.xdatabase.DatabaseSchema;
import com.callazo.green.addonsupport.xdatabase.ForeignKey;
import com.callazo.green.addonsupport.xdatabase.TableSchema;
import com.callazo.green.addonsupport.xdatabase.column.LongColumn;
import com.callazo.green.addonsupport.xdatabase.column.StringColumn;
import com.callazo.green.addonsupport.xdatabase.dsl.Column;
import com.callazo.green.addonsupport.xdatabase.type.SQLType;

/**
 * Schema of the "bacview_text" table of a library database. Column names are snake case of the field names.
 */
public class BACViewTextTable {
    public TableSchema tableSchema;

    public LongColumn bacviewTextID;
    public LongColumn equipmentID;
    public LongColumn bacviewScreenID;
    public LongColumn iceID;
    public LongColumn optionID;
    public LongColumn resourceID;
    public StringColumn identifier;
    public ForeignKey equipmentForeignKey;
    public ForeignKey bacviewScreenForeignKey;
    public ForeignKey iceForeignKey;
    public ForeignKey optionForeignKey;

    /**
     * The argument order (equipment, screen, ice, option) matches the order in which the four
     * foreign keys are added below. A null argument throws a NullPointerException when its field
     * is read.
     */
    BACViewTextTable(DatabaseSchema schema, EquipmentTable equipmentTable, BACViewScreenTable bacViewScreenTable, ICETable iceTable, OptionTable optionTable) {
        tableSchema = schema.addTable("bacview_text");
        bacviewTextID = tableSchema.addLongColumn("bacview_text_id");
        equipmentID = tableSchema.addLongColumn("equipment_id");
        bacviewScreenID = tableSchema.addLongColumn("bacview_screen_id");
        iceID = tableSchema.addLongColumn("ice_id");
        optionID = tableSchema.addLongColumn("option_id");
        resourceID = tableSchema.addLongColumn("resource_id");
        identifier = tableSchema.addStringColumn("identifier", 32);
        // Each key pairs a one-element column array with a one-element array from the referenced
        // table. The keys come after all column assignments because those arrays use the fields
        // set above; before that, the fields are null.
        equipmentForeignKey = tableSchema.addForeignKey("fk_bacview_text_equipment_id", new Column[]{equipmentID}).references(new Column[]{equipmentTable.equipmentID});
        bacviewScreenForeignKey = tableSchema.addForeignKey("fk_bacview_text_bacview_screen_id", new Column[]{bacviewScreenID}).references(new Column[]{bacViewScreenTable.bacviewScreenID});
        iceForeignKey = tableSchema.addForeignKey("fk_bacview_text_ice_id", new Column[]{iceID}).references(new Column[]{iceTable.iceID});
        optionForeignKey = tableSchema.addForeignKey("fk_bacview_text_option_id", new Column[]{optionID}).references(new Column[]{optionTable.optionID});
        tableSchema.setAutoGenerate(bacviewTextID);
        tableSchema.setPrimaryKey(new Column[]{bacviewTextID});
    }

    public String getName() {
        return tableSchema.getName();
    }

    public SQLType[] allColumns() {
        // Seven entries in add order, from bacview_text_id at index 0 to identifier at index 6.
        // The four foreign keys are not listed.
        return new SQLType[] {bacviewTextID, equipmentID, bacviewScreenID, iceID, optionID, resourceID, identifier};
    }
}
