/*
 * Describes the "logic" table. Each row holds a type, a symbol name, a data blob and an
 * identifier, and is tied by three foreign keys to an ICE row, an option row and an equipment row.
 * The constructor adds the columns to the database schema before the foreign keys. The keys read
 * the id column handles of the ICETable, OptionTable and EquipmentTable passed in, so those must
 * be built first. logic_id is set to auto-generate and is made the primary key.
 */
package com.callazo.salamander.foundation.datastore.xdatabase.tables;

import com.callazo.green.addonsupport.xdatabase.DatabaseSchema;
import com.callazo.green.addonsupport.xdatabase.ForeignKey;
import com.callazo.green.addonsupport.xdatabase.TableSchema;
import com.callazo.green.addonsupport.xdatabase.column.BlobColumn;
import com.callazo.green.addonsupport.xdatabase.column.LongColumn;
import com.callazo.green.addonsupport.xdatabase.column.StringColumn;
import com.callazo.green.addonsupport.xdatabase.dsl.Column;
import com.callazo.green.addonsupport.xdatabase.type.SQLType;

/**
 * Schema of the "logic" table of a library database. Column names are snake case of the field names.
 */
public class LogicTable {
    public TableSchema tableSchema;

    public LongColumn logicID;
    public LongColumn equipmentID;
    public LongColumn iceID;
    public LongColumn optionID;
    public StringColumn type;
    public StringColumn symbolName;
    public BlobColumn data;
    public StringColumn identifier;
    public ForeignKey iceForeignKey;
    public ForeignKey optionForeignKey;
    public ForeignKey equipmentForeignKey;

    /**
     * A null table argument throws a NullPointerException when its id column is read for a foreign
     * key.
     */
    LogicTable(DatabaseSchema schema, ICETable iceTable, OptionTable optionTable, EquipmentTable equipmentTable) {
        tableSchema = schema.addTable("logic");
        logicID = tableSchema.addLongColumn("logic_id");
        equipmentID = tableSchema.addLongColumn("equipment_id");
        iceID = tableSchema.addLongColumn("ice_id");
        optionID = tableSchema.addLongColumn("option_id");
        type = tableSchema.addStringColumn("type", 32);
        symbolName = tableSchema.addStringColumn("symbol_name", 255);
        data = tableSchema.addBlobColumn("data");
        identifier = tableSchema.addStringColumn("identifier", 32);
        // Each key links one local column to one column of another table. The returned ForeignKey
        // is kept in a field so callers can reach the constraint.
        iceForeignKey = tableSchema.addForeignKey("fk_logic_ice_id", new Column[]{iceID}).references(new Column[]{iceTable.iceID});
        optionForeignKey = tableSchema.addForeignKey("fk_logic_option_id", new Column[]{optionID}).references(new Column[]{optionTable.optionID});
        equipmentForeignKey = tableSchema.addForeignKey("fk_logic_equipment_id", new Column[]{equipmentID}).references(new Column[]{equipmentTable.equipmentID});
        tableSchema.setAutoGenerate(logicID);
        tableSchema.setPrimaryKey(new Column[]{logicID});
    }

    public String getName() {
        return tableSchema.getName();
    }

    public SQLType[] allColumns() {
        // Returns a new array on each call, in the order the columns were added. The three foreign
        // keys are not columns and are left out.
        return new SQLType[] {logicID, equipmentID, iceID, optionID, type, symbolName, data, identifier};
    }
}
